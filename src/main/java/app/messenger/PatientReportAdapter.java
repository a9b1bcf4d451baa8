/*
 * RecyclerView adapter that shows patient reports, one cell per report row. onBindViewHolder fills
 * each cell with a gender icon, the age, bold-labelled symptom, hospital, fire station and safety
 * lines, the triage text, a creation time converted from seconds, and a photo count shown only
 * when positive. Tapping a cell passes the report id to the registered listener. setReports either
 * replaces the list or appends to it, then refreshes every row.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.fire119.patient.PatientReportListResponse;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.List;

public class PatientReportAdapter extends RecyclerView.Adapter<PatientReportAdapter.ReportViewHolder> {
    public interface OnReportClickListener {
        /**
         * Receives the id of the tapped report.
         */
        void onReportClick(String reportId);
    }

    private LayoutInflater inflater;
    private Context context;
    /**
     * Rows shown by the adapter; null means none. In append mode with no current list, the
     * caller's own list is stored and later appends add into it.
     */
    private List<PatientReportListResponse.RowsBean> reports;
    private OnReportClickListener onReportClickListener;

    public PatientReportAdapter(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so the adapter is usable before setReports is called.
        return this.reports == null ? 0 : reports.size();
    }

    public void setOnReportClickListener(OnReportClickListener listener) {
        this.onReportClickListener = listener;
    }

    @NonNull
    @Override
    public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the view itself.
        View view = inflater.inflate(R.layout.cell_fireman_patient_report_item, parent, false);
        return new ReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReportViewHolder holder, int position) {
        final PatientReportListResponse.RowsBean report = this.reports.get(position);

        // Only the exact string "female" picks the woman icon; any other value, including null,
        // shows the man icon.
        if ("female".equals(report.getGender())) {
            holder.genderView.setImageResource(R.drawable.ic_fire_gender_woman);
        } else {
            holder.genderView.setImageResource(R.drawable.ic_fire_gender_man);
        }

        // Tuoi
        String defaultText = context.getString(R.string.fireman_age) + ": " + report.getAge();
        holder.ageView.setText(defaultText);

        // Symptom
        defaultText = context.getString(R.string.fireman_triage_symptom) + ": ";
        // An empty or null symptom clears the text, so a recycled cell does not keep the previous
        // row's symptom.
        if (TextUtils.isEmpty(report.getSymptom())) {
            holder.symptomView.setText("");
        } else {
            String symptomText = defaultText + report.getSymptom();
            SpannableString spannableString = new SpannableString(symptomText);
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            // Bold covers only the label and its ": " prefix; for example, a 9-character prefix
            // "Symptom: " followed by "cough" is bold from 0 to 9 and plain after that.
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge from turning bold.
            spannableString.setSpan(styleSpan, 0, defaultText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.symptomView.setText(spannableString);
        }

        // Transferred hospital
        defaultText = context.getString(R.string.fireman_transferred_hospital) + ": ";
        // Unlike the symptom, the hospital, fire station and safety lines have no empty check and
        // are always shown with their label.
        String hospitalText = defaultText + report.getTransferred_hospital();
        SpannableString spannableString = new SpannableString(hospitalText);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(styleSpan, 0, defaultText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.hospitalView.setText(spannableString);

        // Triage
        holder.triageView.setText(report.getTriage());

        // Fire station
        defaultText = context.getString(R.string.fireman_fire_station) + ": ";
        String fireStationText = defaultText + report.getFire_station();
        spannableString = new SpannableString(fireStationText);
        styleSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(styleSpan, 0, defaultText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.fireStationView.setText(spannableString);

        // Safety
        defaultText = context.getString(R.string.fireman_safety) + ": ";
        String safetyText = defaultText + report.getSafety();
        spannableString = new SpannableString(safetyText);
        styleSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(styleSpan, 0, defaultText.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.safetyView.setText(spannableString);

        //Thoi gian tao bao cao
        String createTime = report.getCreate_time();
        if (TextUtils.isEmpty(createTime)) {
            holder.createTimeView.setText("");
        } else {
            // create_time is in seconds, and multiplying by 1000 gives the milliseconds passed to
            // TimeUtils.formatDate; for example "1700" becomes 1700000. A non-numeric value throws
            // NumberFormatException.
            long timeStamp = Long.parseLong(createTime) * 1000;
            String formatDate = TimeUtils.formatDate(context, timeStamp);
            holder.createTimeView.setText(formatDate);
        }

        //So hinh anh dinh kem
        if (report.getCount_photo() > 0) {
            holder.photoCountView.setVisibility(View.VISIBLE);
            // Concatenating with "" makes a String, so setText shows the number instead of
            // treating it as a resource id.
            holder.photoCountView.setText(report.getCount_photo() + "");
        } else {
            holder.photoCountView.setVisibility(View.GONE);
            holder.photoCountView.setText("");
        }

        // A new listener is made on each bind and captures this row's report, so a recycled cell
        // reports its current row; the listener field is read at click time, so a listener set
        // later still takes effect.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onReportClickListener != null) {
                    onReportClickListener.onReportClick(report.getId());
                }
            }
        });
    }

    public void setReports(List<PatientReportListResponse.RowsBean> reports, boolean appendData) {
        // In append mode, with no current list the given list is adopted as is, and a null
        // addition is ignored. Replace mode stores the argument even when it is null, which
        // empties the view.
        if (appendData) {
            if (this.reports == null) {
                this.reports = reports;
            } else {
                if (reports != null) {
                    this.reports.addAll(reports);
                }
            }
        } else {
            this.reports = reports;
        }
        // Every row is redrawn, in append mode too.
        notifyDataSetChanged();
    }

    /**
     * Holds the cell's child views, looked up once per inflated cell instead of on every bind.
     */
    static class ReportViewHolder extends RecyclerView.ViewHolder {
        private TextView safetyView;
        private TextView fireStationView;
        private TextView triageView;
        private ImageView genderView;
        private TextView ageView;
        private TextView symptomView;
        private TextView hospitalView;
        private TextView createTimeView;
        private TextView photoCountView;

        ReportViewHolder(@NonNull View itemView) {
            super(itemView);
            this.safetyView = itemView.findViewById(R.id.tv_fire_safety);
            this.fireStationView = itemView.findViewById(R.id.tv_fire_station);
            this.triageView = itemView.findViewById(R.id.tv_triage);
            this.genderView = itemView.findViewById(R.id.imv_gender);
            this.ageView = itemView.findViewById(R.id.tv_age);
            this.symptomView = itemView.findViewById(R.id.tv_symptom);
            this.hospitalView = itemView.findViewById(R.id.tv_hospital);
            this.createTimeView = itemView.findViewById(R.id.tv_create_time);
            this.photoCountView = itemView.findViewById(R.id.tv_photo_number);
        }
    }
}
