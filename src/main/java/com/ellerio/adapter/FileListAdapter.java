/*
 * Lists the files of one directory as rows, newest first, each showing its name up to the first
 * dot, up to seven step icons read from the file, and a delete button. loadFiles fills the files
 * array that getCount, getItem and getView all read. The constructor calls it first, and a
 * confirmed delete calls it again so the list re-reads the directory and redraws. getView reuses
 * row views through a ViewHolder kept in the view tag. It picks each icon by step code and by
 * AppConfig.carType.
 */
package com.ellerio.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellerio.code.DrawStore;
import com.ellerio.common.AppConfig;
import com.ellerio.common.FileUtils;
import com.ellerio.truckcar.R;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * @Des 文件列表显示的适配器
 */
public class FileListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Directory listing in sort order, shared by getCount, getItem and getView. Each loadFiles
     * call replaces it as a whole, and it is never null once the constructor returns.
     */
    private File[] files;
    private String directory;
    /**
     * Kept so getView can build the delete confirmation dialog.
     */
    private Context context;

    public FileListAdapter(Context context, String directory) {
        this.context = context;
        this.directory = directory;
        this.inflater = LayoutInflater.from(context);
        loadFiles();
    }

    /**
     * Re-reads the directory, sorts it and tells attached views to redraw. The constructor calls
     * it once, and each confirmed delete calls it again.
     */
    private void loadFiles() {
        File f = new File(directory);
        files = f.listFiles();
        // listFiles returns null when the path is not a readable directory, so the empty array
        // keeps getCount at 0 instead of failing.
        if (files == null) files = new File[0];

        // Newest files first
        Arrays.sort(files, new Comparator() {
            @Override
            public int compare(Object a, Object b) {
                return compareByModified((File) a, (File) b);
            }

            public int compareByModified(File first, File second) {
                // Only the sign of the long difference is used, so large timestamps are never cut
                // down to int. Example: first at 2000 ms and second at 1000 ms gives diff 1000, so
                // -1 puts first ahead; equal times give 0.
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

        // A new row inflates the layout and looks up its nine child views once; a recycled row
        // takes them from the tag set at the end of an earlier call.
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

        // The label is the name up to its first dot, so "route.dat" and "route.v2.dat" both show
        // "route"; a name without a dot shows in full.
        String[] spl = files[position].getName().split("\\.");
        holder.label.setText(spl[0]);

        // Recycled rows still hold the icons of the file they showed before, so every slot is
        // cleared before this file's codes are drawn.
        for (int i = 0; i < 7; i++) {
            holder.previews[i].setImageDrawable(null);
        }

        int[] actions = DrawStore.readIndexFile(files[position]);

        Log.e("DebugTag", "buf.length==" + actions.length);

        // Only the first seven entries get a slot, so longer sequences are cut off. A code with no
        // branch below, or a carType other than 0, 1 or 2, leaves its slot blank because of the
        // clearing above.
        for (int i = 0; i < actions.length; i++) {
            Log.e("DebugTag", "buf==" + actions[i]);
            if (i >= 7) break;

            // Codes map to icons as 0 forward, 1 backward, 2 left, 3 right, 4 180 and 5 360, while
            // -1 clears the slot. Example: codes {0, 3, -1} with carType 1 give forward_truck and
            // right_truck, then blank slots.
            if (actions[i] == 0) {
                if (AppConfig.carType == 0) {
                    holder.previews[i].setImageResource(R.drawable.action_forward_select_racing);
                } else if (AppConfig.carType == 1) {
                    holder.previews[i].setImageResource(R.drawable.action_forward_select_truck);

                } else if (AppConfig.carType == 2) {
                    holder.previews[i].setImageResource(R.drawable.action_forward_select_gladiator);

                }
            } else if (actions[i] == 1) {
                if (AppConfig.carType == 0) {
                    holder.previews[i].setImageResource(R.drawable.action_backward_select_racing);
                } else if (AppConfig.carType == 1) {
                    holder.previews[i].setImageResource(R.drawable.action_backward_select_truck);
                } else if (AppConfig.carType == 2) {
                    holder.previews[i].setImageResource(R.drawable.action_backward_select_gladiator);
                }
            } else if (actions[i] == 2) {
                if (AppConfig.carType == 0) {
                    holder.previews[i].setImageResource(R.drawable.action_left_select_racing);
                } else if (AppConfig.carType == 1) {
                    holder.previews[i].setImageResource(R.drawable.action_left_select_truck);
                } else if (AppConfig.carType == 2) {
                    holder.previews[i].setImageResource(R.drawable.action_left_select_gladiator);
                }
            } else if (actions[i] == 3) {
                if (AppConfig.carType == 0) {
                    holder.previews[i].setImageResource(R.drawable.action_right_select_racing);
                } else if (AppConfig.carType == 1) {
                    holder.previews[i].setImageResource(R.drawable.action_right_select_truck);
                } else if (AppConfig.carType == 2) {
                    holder.previews[i].setImageResource(R.drawable.action_right_select_gladiator);
                }
            } else if (actions[i] == 5) {
                if (AppConfig.carType == 0) {
                    holder.previews[i].setImageResource(R.drawable.action_360_select_racing);
                } else if (AppConfig.carType == 1) {
                    holder.previews[i].setImageResource(R.drawable.action_360_select_truck);
                } else if (AppConfig.carType == 2) {
                    holder.previews[i].setImageResource(R.drawable.action_360_select_gladiator);
                }
            } else if (actions[i] == 4) {
                if (AppConfig.carType == 0) {
                    holder.previews[i].setImageResource(R.drawable.action_180_select_racing);
                } else if (AppConfig.carType == 1) {
                    holder.previews[i].setImageResource(R.drawable.action_180_select_truck);
                } else if (AppConfig.carType == 2) {
                    holder.previews[i].setImageResource(R.drawable.action_180_select_gladiator);
                }
            } else if (actions[i] == -1) {
                holder.previews[i].setImageDrawable(null);
            }
        }

        // The delete icon follows the same carType choice as the step icons.
        if (AppConfig.carType == 0) {
            holder.deleteButton.setImageResource(R.drawable.delete_racing);
        } else if (AppConfig.carType == 1) {
            holder.deleteButton.setImageResource(R.drawable.delete_truck);
        } else if (AppConfig.carType == 2) {
            holder.deleteButton.setImageResource(R.drawable.delete_gladiator);
        }

        holder.deleteButton.setOnTouchListener(AppConfig.buttonTouchListener);
        // The listener is set again on each bind, so a recycled button deletes the file at this
        // row's current position, not the one it showed before.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With setCancelable(false), back or an outside touch does not close the dialog;
                // only one of its two buttons does.
                new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Warning")
                        .setMessage("Are you sure you want to delete this file?").setCancelable(false)
                        .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        }).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // After the delete, loadFiles re-lists the directory and calls
                        // notifyDataSetChanged, so the row disappears and later rows shift up one
                        // position.
                        FileUtils.deleteFile(files[position].getAbsolutePath());
                        loadFiles();
                        dialog.cancel();
                    }
                }).show();
            }
        });
        // Storing the holder here lets the next reuse of this view skip the findViewById lookups.
        view.setTag(holder);

        return view;
    }

    /**
     * Caches one row's child views; previews always has seven entries, one per icon slot in the
     * row layout.
     */
    public final class ViewHolder {
        public TextView label = null;
        public ImageView[] previews = null;
        public ImageButton deleteButton = null;
    }

}
