/*
 * Lists the files of one directory as rows, newest first, each showing its name up to the first
 * dot, up to seven direction icons loaded from the file, and a delete button. loadFiles fills the
 * files array that getCount, getItem and getView read. It runs in the constructor and again after
 * a confirmed delete, which refreshes the list. Row views are reused through a ViewHolder kept in
 * the view tag. Only the direction icons depend on AppConfig.carType; the delete button keeps the
 * image the row layout gives it.
 */
package com.ellerio.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellerio.common.AppConfig;
import com.ellerio.common.FileUtils;
import com.ellerio.draw.PathStore;
import com.ellerio.truckcar.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * @Des 文件列表显示的适配器
 */
public class PreviewFileAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Directory listing in sort order, read by getCount, getItem and getView and swapped out whole
     * by loadFiles.
     */
    private File[] files;
    private String directory;
    private Context context;

    public PreviewFileAdapter(Context context, String directory) {
        this.context = context;
        this.directory = directory;
        this.inflater = LayoutInflater.from(context);
        loadFiles();
    }

    /**
     * Re-reads and sorts the directory, then notifies views; called from the constructor and after
     * each confirmed delete.
     */
    private void loadFiles() {
        File f = new File(directory);
        files = f.listFiles();
        // A null listing, such as for a missing directory, becomes an empty array so the adapter
        // shows no rows.
        if (files == null) files = new File[0];

        // Newest files first
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareByModified((File) a, (File) b);
            }

            public int compareByModified(File first, File second) {
                // The sign of the long difference decides the order, so a newer file sorts first.
                // Example: 5000 ms against 3000 ms gives diff 2000 and returns -1.
                long diff = (first.lastModified() - second.lastModified());
                if (diff > 0) {
                    return (-1);
                }
                if (diff == 0) {
                    return (0);
                } else {
                    return (1);
                }
            }

            @Override
            public boolean equals(Object object) {
                return true;
            }
        });
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return files.length;
    }

    @Override
    public Object getItem(int i) {
        return files[i];
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewgroup) {

        ViewHolder holder = null;

        // Inflates and looks up child views only for a new row; a reused row gets its holder back
        // from the tag.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_item_file, null);

            holder.label = (TextView) view.findViewById(R.id.lbl_filename);
            holder.previews = new ImageView[7];
            holder.previews[0] = (ImageView) view.findViewById(R.id.img_preview_1);
            holder.previews[1] = (ImageView) view.findViewById(R.id.img_preview_2);
            holder.previews[2] = (ImageView) view.findViewById(R.id.img_preview_3);
            holder.previews[3] = (ImageView) view.findViewById(R.id.img_preview_4);
            holder.previews[4] = (ImageView) view.findViewById(R.id.img_preview_5);
            holder.previews[5] = (ImageView) view.findViewById(R.id.img_preview_6);
            holder.previews[6] = (ImageView) view.findViewById(R.id.img_preview_7);
            holder.deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Shows the name before its first dot, e.g. "loop.path" as "loop".
        String[] spl = files[position].getName().split("\\.");
        holder.label.setText(spl[0]);

        // Clears icons left over from the file this recycled row showed before.
        for (int i = 0; i < 7; i++) {
            holder.previews[i].setImageDrawable(null);
        }

        // Only codes 0, 2 and 3 get icons here. Any other code, entries past the seventh, and
        // unknown carType values all leave the slot blank.
        int[] directions = PathStore.loadDirections(files[position]);

        for (int i = 0; i < directions.length; i++) {
            if (i >= 7) break;

            // Example: directions {0, 2, 1, 3} with carType 0 give forward_racing, left_racing, a
            // blank third slot, then right_racing.
            if (directions[i] == 0) {
                if (AppConfig.carType == 0) {
                    holder.previews[i].setImageResource(R.drawable.action_forward_select_racing);
                } else if (AppConfig.carType == 1) {
                    holder.previews[i].setImageResource(R.drawable.action_forward_select_truck);

                } else if (AppConfig.carType == 2) {
                    holder.previews[i].setImageResource(R.drawable.action_forward_select_gladiator);

                }
            } else if (directions[i] == 2) {
                if (AppConfig.carType == 0) {
                    holder.previews[i].setImageResource(R.drawable.action_left_select_racing);
                } else if (AppConfig.carType == 1) {
                    holder.previews[i].setImageResource(R.drawable.action_left_select_truck);
                } else if (AppConfig.carType == 2) {
                    holder.previews[i].setImageResource(R.drawable.action_left_select_gladiator);
                }
            } else if (directions[i] == 3) {
                if (AppConfig.carType == 0) {
                    holder.previews[i].setImageResource(R.drawable.action_right_select_racing);
                } else if (AppConfig.carType == 1) {
                    holder.previews[i].setImageResource(R.drawable.action_right_select_truck);
                } else if (AppConfig.carType == 2) {
                    holder.previews[i].setImageResource(R.drawable.action_right_select_gladiator);
                }
            }
        }

        // Display a dialog when pressing the delete button
        holder.deleteButton.setOnTouchListener(AppConfig.buttonTouchListener);
        // Rebound on every getView call so the captured position always matches the row now on
        // screen.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog can only be closed through its buttons, because setCancelable(false)
                // ignores back and outside touches.
                new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Warning")
                        .setMessage("Are you sure you want to delete this file?").setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Deleting and then calling loadFiles removes the row and shifts later
                        // positions down by one.
                        FileUtils.deleteFile(files[position].getAbsolutePath());
                        loadFiles();
                        dialog.cancel();
                    }
                }).show();
            }
        });
        // Saved after binding so the next reuse of this view finds its holder.
        view.setTag(holder);

        return view;
    }

    public final class ViewHolder {
        public TextView label = null;
        public ImageView[] previews = null;
        public ImageButton deleteButton = null;
    }

}
