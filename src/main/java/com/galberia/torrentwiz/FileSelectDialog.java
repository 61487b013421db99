/*
 * Shows a torrent's files as an indented, checkable folder tree and writes the user's choices back
 * as priorities on the supplied ExtendedTorrentConfig list. onCreate feeds each file's path
 * through a PathSelector rooted at a depth-0 node, and the inner node class grows the tree as
 * paths arrive. registerNodes appends each node before its subtree to nodes, and that order is the
 * RecyclerView's row order. Folder check states are derived from their children by
 * updateFolderStates, which runs after the tree is built and again after every checkbox click.
 * Checking a file sets priority 1 and unchecking sets 0, while the spinner applies a preset
 * priority only to files already selected.
 */
package com.galberia.torrentwiz;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.galberia.torrentwiz.models.ExtendedTorrentConfig;
import com.galberia.torrentwiz.models.PathSelector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class FileSelectDialog extends Dialog {
    private PathSelector fileTree;
    /**
     * The caller's list. A node's index is a position in it, priorities chosen here are written
     * into its entries, and getFiles hands the same list back.
     */
    public ArrayList<ExtendedTorrentConfig> files = new ArrayList<ExtendedTorrentConfig>();
    private FileNodeAdapter fileAdapter;
    /**
     * Every tree node in parent-before-child order. A row's adapter position is its index here,
     * and the backwards walk in updateFolderStates depends on that order.
     */
    private ArrayList<TorrentHostListener> nodes = new ArrayList<TorrentHostListener>();
    Context context;

    public FileSelectDialog(Context context, ArrayList<ExtendedTorrentConfig> files, int themeResId) {
        super(context, themeResId);
        this.files = files;
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_file_selector_layout);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.listView);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        // The tree is built only while nodes is empty, so the same dialog never fills the list
        // twice.
        if (nodes.size() == 0) {
            TorrentHostListener root = new TorrentHostListener(0, "");
            fileTree = new PathSelector(root);
            // With no file list the method returns here, before the adapter and the cancel button
            // are set up.
            if (files == null) {
                return;
            }
            for (ExtendedTorrentConfig file : files) {
                // A file counts as selected whenever its priority is above zero, whatever preset
                // it carries.
                boolean isSelected = false;
                if (file.getPriority() > 0) {
                    isSelected = true;
                }
                fileTree.navigate(file.getPath(), isSelected);

            }
            fileTree.close();
            // registerNodes puts a node before its subtree, so when the root is registered first,
            // its depth-0 entry sits at index 0. Removing it here makes the rows start at depth 1.
            nodes.remove(0);
            // Folder flags are recomputed from the priorities just loaded, before any row is
            // bound.
            updateFolderStates();
        }

        fileAdapter = new FileNodeAdapter(context);
        recyclerView.setAdapter(fileAdapter);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();

            }
        });

    }

    /**
     * Selecting always forces priority 1, so a file that is unchecked and checked again comes back
     * at 1, not at its earlier preset. node.file was read from files at node.index, so both calls
     * reach the same entry.
     */
    private void setNodeSelected(TorrentHostListener node, boolean selected) {
        if (selected) {
            node.file.setPriority(1);
            files.get(node.index).setPriority(1);
        } else {
            node.file.setPriority(0);
            files.get(node.index).setPriority(0);
        }
    }

    ArrayList<ExtendedTorrentConfig> getFiles() {
        return files;
    }

    /**
     * Walks nodes backwards, so every folder's children are updated before the folder reads them.
     */
    private void updateFolderStates() {

        for (int i = nodes.size() - 1; i >= 0; i--) {
            updateFolderState(nodes.get(i));

        }
    }

    /**
     * A folder is selected when at least one direct child is: a file child by a priority above
     * zero, a folder child by its own flag. Example: folder a holds folder b and file x at
     * priority 0, and b holds y at priority 4. b sits later in nodes, so it is set first, and then
     * a sees b selected. A node with no children ends up false.
     */
    private void updateFolderState(TorrentHostListener node) {
        node.selected = false;
        for (TorrentHostListener child : node.children) {

            if (child.file == null) {


                if (child.selected) {

                    node.selected = true;
                    break;
                }
            } else {
                if (child.file.getPriority() > 0) {
                    node.selected = true;
                    break;
                }
            }
        }
    }

    /**
     * Tree node used for both folders and files. file is null for a folder; for a file it holds
     * the entry from files at position index. depth is 0 for the root and grows by one per path
     * segment.
     */
    public class TorrentHostListener {
        private String name;
        ArrayList<TorrentHostListener> children = new ArrayList<TorrentHostListener>();
        private int depth;
        ExtendedTorrentConfig file;
        private boolean selected;
        private int index = 0;

        TorrentHostListener(int depth, String name) {
            this.depth = depth;
            this.name = name;
        }

        ArrayList<TorrentHostListener> getChildren() {
            return children;
        }

        /**
         * Appends this node and then its subtree, depth first, so a parent always precedes its
         * descendants in nodes.
         */
        public void registerNodes() {
            nodes.add(this);
            for (TorrentHostListener child : getChildren()) {
                child.registerNodes();
            }
        }

        private void addChild(TorrentHostListener child) {

            children.add(child);
        }

        /**
         * Places one file path below this node, where paths holds the remaining segments. The loop
         * drops null or empty leading segments, such as the one before a leading slash. At least
         * one non-empty segment must remain, or indexing runs past the end of the array.
         */
        public void addPath(String[] paths, boolean isSelected) {
            while (paths[0] == null || paths[0].equals("")) {

                paths = Arrays.copyOfRange(paths, 1, paths.length);
            }
            Log.i("nameofval", paths[0]);
            TorrentHostListener node = new TorrentHostListener(this.getDepth() + 1, paths[0]);
            // A last segment is the file itself. fileTree.position counts the files placed so far,
            // and because onCreate feeds files in list order it equals the index of the file being
            // placed, so it must advance exactly once per file.
            if (paths.length == 1) {
                node.index = fileTree.position;
                node.file = files.get(fileTree.position);
                if (isSelected) {
                    // Marks this node, the file's parent folder, when the file arrives selected.
                    selected = true;
                }
                addChild(node);
                fileTree.position++;

            } else {
                // More segments remain, so paths[0] names a folder. insertPath either reuses a
                // same-named child or adds this new node.
                insertPath(node, Arrays.copyOfRange(paths, 1, paths.length), isSelected);

            }

        }

        /**
         * Adds the folder pathNode with the segments below it, merging by name, and returns true
         * only when pathNode itself was added. Example from the root with a/b/f.txt and then
         * a/c.txt: the first call finds no a, adds it, and continues with b and f.txt beneath it
         * at depths 2 and 3. The second call finds the existing a and puts c.txt directly under it
         * at depth 2.
         */
        boolean insertPath(TorrentHostListener pathNode, String[] paths, boolean isSelected) {
            boolean added = true;
            Iterator iterator = this.getChildren().iterator();


            while (iterator.hasNext()) {
                TorrentHostListener n = (TorrentHostListener) iterator.next();
                // Names are compared exactly, so folders that differ only in case become separate
                // nodes.
                if (pathNode.getName().equals(n.getName())) {
                    // The depth passed here is replaced below by one more than the matched folder
                    // n's depth.
                    TorrentHostListener childNode = new TorrentHostListener(0, paths[0]);

                    if (paths.length == 1) {
                        childNode.setDepth(n.depth + 1);
                        childNode.index = fileTree.position;
                        childNode.file = files.get(fileTree.position);
                        if (isSelected) {
                            n.selected = true;
                        }
                        childNode.selected = true;
                        n.addChild(childNode);
                        fileTree.position++;
                        added = false;
                    } else {
                        childNode.setDepth(n.depth + 1);
                        n.insertPath(childNode, Arrays.copyOfRange(paths, 1, paths.length), isSelected);
                        added = false;

                    }
                    break;
                }
            }

            // No child matched, so pathNode becomes a new child here and addPath continues
            // building beneath it with the same remaining segments.
            if (added) {
                if (isSelected) {
                    this.selected = true;
                    pathNode.selected = true;

                }
                addChild(pathNode);
                Log.i("folder_created", pathNode.getName());
                pathNode.addPath(paths, isSelected);

            }


            return added;
        }

        int getDepth() {
            return depth;
        }

        void setDepth(int i) {
            depth = i;
        }

        public String getName() {
            return name;
        }

        /**
         * Cascades a folder click down the whole subtree. Childless nodes get their file priority
         * set to 1 or 0, folders get the flag, and the recursion repeats this one level further
         * down.
         */
        void setSelected(boolean isSelected) {
            selected = isSelected;
            for (TorrentHostListener child : getChildren()) {
                if (child.getChildren().size() == 0) {
                    setNodeSelected(child, isSelected);
                } else {
                    child.selected = isSelected;
                }
                child.setSelected(isSelected);
            }

        }
    }

    /**
     * Binds one row per entry in nodes. Folder rows show only a name and a check state; file rows
     * also show a size and a priority spinner.
     */
    class FileNodeAdapter extends RecyclerView.Adapter<FileNodeAdapter.FileNodeHolder> {
        private Context context;

        public FileNodeHolder createHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(viewGroup.getContext());
            View listItem = layoutInflater.inflate(R.layout.list_item_select_files3, null);
            return new FileNodeHolder(listItem);
        }

        public void bindHolder(FileNodeHolder fileNodeHolder, final int position) {
            // The position travels in the tag so the click logic finds the node for whichever row
            // the recycled checkbox now shows.
            fileNodeHolder.checkBox.setTag(position);
            fileNodeHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CheckBox chk = (CheckBox) view;
                    boolean isChecked = chk.isChecked();
                    int index = (int) view.getTag();
                    TorrentHostListener node = nodes.get(index);
                    if (node.file == null) {
                        node.setSelected(isChecked);
                    } else {

                        setNodeSelected(nodes.get(index), isChecked);
                    }
                    // A single change can flip any ancestor folder's state, so all folder flags
                    // are recomputed and every row is rebound, not just this one.
                    updateFolderStates();
                    fileAdapter.notifyDataSetChanged();
                }
            });
            TorrentHostListener node = nodes.get(position);
            LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Indents 35 pixels per level below the top: depth 1 gets 0, and a file at depth 3
            // gets 70.
            checkBoxParams.setMargins((node.getDepth() - 1) * 35, 0, 0, 0);
            fileNodeHolder.checkBox.setLayoutParams(checkBoxParams);
            // Rows with children are folders; their check state comes from the derived flag rather
            // than from any priority.
            if (node.getChildren().size() > 0) {
                fileNodeHolder.prioritySpinner.setVisibility(View.GONE);
                fileNodeHolder.nameText.setText(node.getName());
                fileNodeHolder.sizeText.setVisibility(View.GONE);
                fileNodeHolder.checkBox.setChecked(node.selected);
                Log.i("folderN", node.getName());

            } else {
                fileNodeHolder.sizeText.setVisibility(View.VISIBLE);
                fileNodeHolder.prioritySpinner.setVisibility(View.VISIBLE);
                ExtendedTorrentConfig file = node.file;
                // A file row is checked whenever its priority is non-zero.
                if (file.getPriority() == 0) {
                    fileNodeHolder.checkBox.setChecked(false);
                } else {
                    fileNodeHolder.checkBox.setChecked(true);
                }
                // Maps priority to spinner position: 1 to 0, 4 to 1, 7 to 2. Any other value,
                // including 0, leaves position 0.
                int pos = 0;
                switch (node.file.getPriority()) {
                    case 1:
                        pos = 0;
                        break;
                    case 4:
                        pos = 1;
                        break;
                    case 7:
                        pos = 2;

                }

                fileNodeHolder.prioritySpinner.setSelection(pos);

                fileNodeHolder.prioritySpinner.setTag(position);
                fileNodeHolder.prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int selected, long l) {
                        int index = (int) adapterView.getTag();
                        // Only files that are already selected take the spinner's priority. An
                        // unchecked file stays at 0, so moving its spinner stores nothing.
                        if (nodes.get(index).file.getPriority() != 0) {
                            nodes.get(index).file.setPriority(TorrentUtils.getPresetValue(selected));
                            files.get(nodes.get(index).index).setPriority(TorrentUtils.getPresetValue(selected));
                            Log.i("spin_prio", TorrentUtils.getPresetValue(selected) + ":" + index);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                fileNodeHolder.nameText.setText(file.getName());
                fileNodeHolder.sizeText.setText(context.getResources().getString(R.string.txt_tor_size) + " " + file.getSizeText() + "");

            }

        }

        FileNodeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(FileNodeHolder fileNodeHolder, int position) {
            bindHolder(fileNodeHolder, position);

        }

        @Override
        public int getItemCount() {
            return nodes != null ? nodes.size() : 0;
        }

        @Override
        public FileNodeHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createHolder(viewGroup, viewType);
        }

        /**
         * Looks the row's four views up once so binding can reuse them.
         */
        class FileNodeHolder extends RecyclerView.ViewHolder {

            TextView nameText;
            CheckBox checkBox;
            TextView sizeText;
            Spinner prioritySpinner;

            FileNodeHolder(View itemView) {

                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tv_file_name);
                checkBox = (CheckBox) itemView.findViewById(R.id.is_download);
                sizeText = (TextView) itemView.findViewById(R.id.txt_size);
                prioritySpinner = (Spinner) itemView.findViewById(R.id.spinner_priosrity);
            }
        }
    }

}
