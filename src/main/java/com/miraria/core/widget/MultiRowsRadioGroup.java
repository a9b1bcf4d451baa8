/*
 * A RadioGroup whose radio buttons may sit inside nested layouts, such as one container per row,
 * instead of being direct children. When a ViewGroup child is added, its RadioButton descendants
 * are collected, given ids if needed, and wired so that checking one calls this group's check.
 * This keeps a single selection across all rows. Removing the container unwires its buttons. The
 * checking flag stops check from being re-entered while super.check runs.
 */
package com.miraria.core.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

public class MultiRowsRadioGroup extends RadioGroup {
    /**
     * True only while super.check is running.
     */
    private boolean checking = false;

    public MultiRowsRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupHierarchyListener();
    }

    /**
     * Ignores calls made while a previous check is still in progress, for example from a
     * checked-change listener triggered by that same check, which would otherwise recurse.
     */
    @Override
    public void check(int id) {
        if (checking){
            return;
        }
        checking = true;
        super.check(id);
        checking = false;
    }

    /**
     * Both constructors call this. The listener only handles direct ViewGroup children of this
     * group, and only sees buttons that are already inside a container when that container is
     * added.
     */
    private void setupHierarchyListener() {
        setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                if (parent == MultiRowsRadioGroup.this) {
                    if (child instanceof ViewGroup) {
                        ViewGroup container = (ViewGroup) child;
                        ArrayList<RadioButton> buttons = findRadioButtons(container);
                        for (RadioButton radioButton : buttons)
                        {
                            // generate id if not have
                            int id = radioButton.getId();
                            if (id == View.NO_ID){
                                // View.generateViewId exists from API 17. Older versions use the
                                // button's hashCode as its id.
                                if (Build.VERSION.SDK_INT >= 17) {
                                    id = View.generateViewId();
                                } else {
                                    id = radioButton.hashCode();
                                }
                                radioButton.setId(id);
                            }

                            // uncheck other of child
                            if (radioButton.isChecked()) {
                                // A button added already checked becomes the group's selection,
                                // which unchecks the previously selected one.
                                MultiRowsRadioGroup.this.check(id);
                            }

                            // listener uncheck other of child
                            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (isChecked) {
                                        // The listener detaches itself around check so the state
                                        // changes made during check do not call back into it, then
                                        // reattaches.
                                        radioButton.setOnCheckedChangeListener(null);
                                        MultiRowsRadioGroup.this.check(buttonView.getId());
                                        radioButton.setOnCheckedChangeListener(this);
                                    }
                                }
                            });
                        }
                    }
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                if (parent == MultiRowsRadioGroup.this) {
                    if (child instanceof ViewGroup) {
                        ViewGroup container = (ViewGroup) child;
                        ArrayList<RadioButton> buttons = findRadioButtons(container);
                        for (RadioButton checkBox : buttons) {
                            // Detached buttons no longer forward their checks to this group.
                            checkBox.setOnCheckedChangeListener(null);
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns an empty list for null. Otherwise collects RadioButtons depth-first in child order.
     */
    private ArrayList<RadioButton> findRadioButtons(ViewGroup viewGroup) {
        ArrayList<RadioButton> checkBoxes = new ArrayList<>();
        if (viewGroup != null) {
            collectRadioButtons(viewGroup, checkBoxes);
        }
        return checkBoxes;
    }

    public MultiRowsRadioGroup(Context context) {
        super(context);
        setupHierarchyListener();
    }

    private void collectRadioButtons(ViewGroup viewGroup, ArrayList<RadioButton> radioButtons) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof RadioButton) {
                radioButtons.add((RadioButton) child);
            } else if (child instanceof ViewGroup) {
                collectRadioButtons((ViewGroup) child, radioButtons);
            }
        }
    }
}
