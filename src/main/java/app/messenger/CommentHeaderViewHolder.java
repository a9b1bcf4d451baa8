/*
 * Holds the header container, loading progress bar and comment text view of a board comment header
 * row. They are looked up once in the constructor, so binding code can reach them directly.
 */
package app.messenger;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.ui.component.ColorProgressBar;

public class CommentHeaderViewHolder extends RecyclerView.ViewHolder {

    public ViewGroup header;
    public ColorProgressBar progressBar;
    public TextView commentText;

    public CommentHeaderViewHolder(View view) {
        super(view);
        header = view.findViewById(R.id.vg_board_comment_header);
        progressBar = view.findViewById(R.id.progress_bar_loading);
        commentText = view.findViewById(R.id.tv_board_comment);
    }
}
