/*
 * Small working replacement for the UITableView widget library: a list of rows, each showing a
 * title and an optional subtitle; a tap reports the row's index. commit builds the rows.
 */
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class UITableView extends LinearLayout {

    public interface ClickListener {
        void onClick(int index);
    }

    private final ArrayList<String[]> items = new ArrayList<String[]>();
    private ClickListener clickListener;

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addBasicItem(String title) {
        addBasicItem(title, null);
    }

    public void addBasicItem(String title, String subtitle) {
        items.add(new String[] { title, subtitle });
    }

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public void commit() {
        removeAllViews();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            // Rows here are flat white blocks of plain text, unlike the library, which draws them
            // as a grouped table with rounded backgrounds chosen by each row's place in the list.
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(VERTICAL);
            row.setPadding(24, 20, 24, 20);
            row.setBackgroundColor(Color.WHITE);
            TextView title = new TextView(getContext());
            title.setText(items.get(i)[0]);
            title.setTextColor(Color.BLACK);
            row.addView(title);
            if (items.get(i)[1] != null) {
                TextView subtitle = new TextView(getContext());
                subtitle.setText(items.get(i)[1]);
                subtitle.setTextColor(Color.DKGRAY);
                row.addView(subtitle);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) {
                        clickListener.onClick(index);
                    }
                }
            });
            addView(row);
        }
    }
}
