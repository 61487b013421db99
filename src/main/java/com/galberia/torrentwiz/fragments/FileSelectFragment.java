/*
 * Shows a torrent's files as an indented, checkable tree and sends the user's selection and
 * priority changes to the parent TorrentHost fragment. loadFiles reads the file list on a worker
 * thread and hands it to updateHandler. The handler rebuilds the FileNode tree through a
 * PathNavigator and flattens it into nodes, the list the FileAdapter draws row by row. Folder rows
 * carry a checked flag that updateAllFolders derives from their children, while file rows read
 * their state from the file's priority. Host refreshes arrive through onFilesRefresh, and host
 * must be set in onCreate before onCreateView uses it.
 */
package com.galberia.torrentwiz.fragments;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.TorrentHost;
import com.galberia.torrentwiz.TorrentUtils;
import com.galberia.torrentwiz.models.ExtendedTorrentConfig;
import com.galberia.torrentwiz.models.PathNavigator;
import com.galberia.torrentwiz.views.MyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RequiresApi(api = Build.VERSION_CODES.M)
public class FileSelectFragment extends Fragment implements TorrentHost.RefreshListener {

    private MyRecyclerView recyclerView;
    /**
     * The host's file list in the host's order; fileIndex values and openFile index into it, and
     * tree building takes its entries one by one through fileTree.position.
     */
    private ArrayList<ExtendedTorrentConfig> torrentFiles;
    private FileAdapter adapter;
    private TorrentHost host;
    /**
     * Flattened tree with every node listed before its subtree; it is the adapter's data and the
     * order updateAllFolders depends on. Empty means the tree has not been built yet.
     */
    private ArrayList<FileNode> nodes = new ArrayList<>();
    /**
     * Kept as a field because addPath and addPathUnder read and advance its position to pick the
     * file for each new leaf.
     */
    private PathNavigator fileTree;


    public FileSelectFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.files_select_layout, null);
        recyclerView = (MyRecyclerView) view.findViewById(R.id.container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // With no item animator, the frequent notifyItemChanged calls from onFilesRefresh redraw
        // rows in place without change animations.
        recyclerView.setItemAnimator(null);
        // On a first view the list loads asynchronously and the adapter is attached once the tree
        // is built; when the view is recreated with nodes already built, the existing tree is
        // shown at once.
        if (nodes.size() == 0)
            loadFiles();
        else {
            adapter = new FileAdapter(getActivity());
            recyclerView.setAdapter(adapter);
        }
        // From here on, onFilesRefresh() is called by the host and expects recyclerView and adapter to be
        // set.
        host.setFilesListener(this);
        return view;
    }

    private void loadFiles() {
        // The host's file list is fetched off the calling thread, and the result goes through
        // updateHandler, so the tree and the adapter are only touched on the thread whose looper
        // that handler was created on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                torrentFiles = host.getFiles();
                updateHandler.sendEmptyMessage(1);
            }
        }).start();

    }

    private void refreshAdapter() {
        adapter = new FileAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onFilesRefresh() {
        // Refreshes that arrive while the list is scrolling are dropped; a later host refresh
        // catches up.
        if (!recyclerView.scrolling) {
            Log.i("updatexx", "update");
            // With no tree built yet, a refresh starts another load instead of updating rows.
            if (nodes.size() == 0) {
                loadFiles();
            } else
                for (int i = 0; i < nodes.size(); i++) {
                    // Only file rows are refreshed, and each one is redrawn on its own by its
                    // position in nodes.
                    if (nodes.get(i).file != null) {
                        int fileIndex = nodes.get(i).fileIndex;
                        host.fillFileProgressAsync(fileIndex, nodes.get(i).file);
                        adapter.notifyItemChanged(i);
                    }
                }
        }
    }

    /**
     * position is a torrentFiles index (a node's fileIndex), not an adapter position. The full
     * path is the save path plus "/" plus the file's path in the torrent, e.g. /sdcard/Download
     * and show/ep1.mkv give /sdcard/Download/show/ep1.mkv; it is exposed under the authority
     * packageName + ".provider" with a read grant so the viewing app can open it.
     */
    private void openFile(int position) {
        try {
            ExtendedTorrentConfig file = torrentFiles.get(position);
            String filePath = host.getTorrentHandle().savePath() + "/" + file.getPath();
            Log.i("file_path_is", filePath);

            Uri fileURI = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", new File(filePath));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(fileURI);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getString(R.string.no_application_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Selected files get priority 1, here and in the host; deselected files get 0. The spinner
     * listener treats priority 0 as "not downloading".
     */
    private void setNodeSelected(FileNode node, boolean status) {
        if (status) {
            node.file.setPriority(1);
            host.setFilePriority(node.fileIndex, 1);
        } else {
            node.file.setPriority(0);
            host.setFilePriority(node.fileIndex, 0);
        }
    }

    /**
     * Walks nodes backwards, so every folder's children are updated before the folder reads them.
     */
    private void updateAllFolders() {
        // Going backwards works because registerAll puts every node before its descendants in
        // nodes.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            updateFolderState(nodes.get(i));
        }
    }

    /**
     * A folder counts as checked when any direct child folder is checked or any direct child file
     * has priority above 0.
     */
    private void updateFolderState(FileNode node) {
        // Reset first so a folder whose children were all deselected becomes unchecked. Leaves
        // have no children, so this also sets a leaf's flag to false; file rows are drawn from
        // priority, not from this flag.
        node.checked = false;
        for (FileNode file : node.children) {
            // Child folders are judged by their flag and child files by priority; the first match
            // ends the scan.
            if (file.file == null && file.checked) {
                node.checked = true;
                break;
            } else if (file.file != null) {
                if (file.file.getPriority() > 0) {
                    node.checked = true;
                    break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is the parent fragment, so this fragment must be nested inside a TorrentHost
        // fragment.
        setHost(getParentFragment());
    }

    /**
     * A parent that is not a TorrentHost fails with a ClassCastException naming it; a null parent
     * passes the cast and leaves host null.
     */
    public void setHost(Fragment fragment) {
        try {
            host = (TorrentHost) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must be a TorrentHost");
        }
    }

    // Handler for Files tree
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A null list leaves the current tree and adapter unchanged.
            if (torrentFiles != null) {
                // Each run rebuilds the whole tree under a new level-0 root and a new
                // PathNavigator. nodes is cleared first so rows are not duplicated.
                FileNode rootNode = new FileNode(0, "");
                fileTree = new PathNavigator(rootNode);
                nodes.clear();
                for (ExtendedTorrentConfig mFile : torrentFiles) {
                    boolean flag;
                    // A file counts as selected when its priority is above 0.
                    if (mFile.getPriority() > 0) {
                        flag = true;
                    } else {
                        flag = false;
                    }
                    Log.i("ischecked", flag + "");
                    // Each file's path goes to the navigator with its selected flag, and new
                    // leaves take their file at fileTree.position, so files are fed in list order.
                    fileTree.navigate(mFile.getPath(), flag);
                }
                fileTree.close();
                // Only registerAll adds to nodes, listing a node before its subtree, so this drops
                // the node registered first. Children of the level-0 root have level 1, which
                // bindItem indents by 0.
                nodes.remove(0);
                // Flags set while inserting can only turn on, so folder states are recomputed from
                // the children once the tree is complete.
                updateAllFolders();
                // A new adapter replaces the old one so the rebuilt nodes are shown in full.
                refreshAdapter();
            }
        }
    };


    /**
     * One tree entry: a folder when file is null, a file leaf otherwise. level is the depth below
     * the root (the root is 0) and drives indentation, and fileIndex is the file's index in
     * torrentFiles and in the host's file calls.
     */
    public class FileNode {
        ArrayList<FileNode> children = new ArrayList<>();
        ExtendedTorrentConfig file;
        private boolean checked;
        private int level;
        private String name;
        private int fileIndex = 0;

        public FileNode(int level, String name) {
            this.level = level;
            this.name = name;
        }

        public ArrayList<FileNode> getChildren() {

            return children;
        }

        /**
         * Adds this node and then each child's subtree in order, which gives the list its row
         * order: each folder directly followed by its contents.
         */
        public void registerAll() {
            nodes.add(this);
            for (FileNode nd : getChildren()) {
                nd.registerAll();
            }
        }

        private void addChild(FileNode folderNode) {

            children.add(folderNode);

        }

        /**
         * Inserts path below this node, with the first segment as a new node one level deeper; a
         * last segment becomes a file leaf, otherwise addPathUnder reuses a same-named child or
         * attaches the new folder. Example on a level-0 node: addPath(["a","x"]) adds folder a
         * (level 1) holding leaf x (level 2); a later addPath(["a","y"]) finds a, puts leaf y
         * beside x and drops the duplicate a.
         */
        public void addPath(String[] path, boolean status) {

            // Skip leading empty path segments
            while (path[0] == null || path[0].equals("")) {
                // e.g. ["", "a", "x"] becomes ["a", "x"], so a leading separator does not create
                // an unnamed folder.
                path = Arrays.copyOfRange(path, 1, path.length);
            }
            Log.i("nameofval", path[0]);
            FileNode folderNode = new FileNode(getLevel() + 1, path[0]);

            // The leaf takes the file at fileTree.position and then advances it, so leaves must be
            // created in the same order as torrentFiles.
            if (path.length == 1) {
                folderNode.fileIndex = fileTree.position;
                folderNode.file = torrentFiles.get(fileTree.position);

                // A selected file marks this folder checked; an unselected one never clears the
                // flag here.
                if (status) {
                    this.checked = true;
                }
                addChild(folderNode);
                fileTree.position += 1;
            } else {
                addPathUnder(folderNode, Arrays.copyOfRange(path, 1, path.length), status);
            }

        }

        /**
         * parent is the new folder for the current segment and path holds the segments below it.
         * This node's children are matched by name only: on a match the new folder is dropped and
         * the existing child is reused; otherwise the new folder is attached and addPath continues
         * below it. Returns true when a folder was attached and false when one was reused.
         */
        public boolean addPathUnder(FileNode parent, String[] path, boolean status) {
            boolean ret = true;
            for (FileNode node : getChildren()) {
                if (parent.getName().equals(node.getName())) {
                    ret = false;
                    //node contains the path
                    FileNode folderNode = new FileNode(0, path[0]);

                    if (path.length == 1) {
                        //We're at the end of the path, add file node and finish.
                        folderNode.setLevel(node.level + 1);
                        folderNode.fileIndex = fileTree.position;
                        folderNode.file = torrentFiles.get(fileTree.position);
                        if (status) {
                            node.checked = true;
                        }
                        // Leaves made here are always flagged checked, but file rows are drawn
                        // from priority, so the flag does not decide what they show.
                        folderNode.checked = true;
                        node.addChild(folderNode);
                        fileTree.position += 1;

                        return false;
                    } else {
                        //Add as a folder and continue
                        folderNode.setLevel(node.level + 1);

                        // Descends into the existing folder with the rest of the path, repeating
                        // the name lookup one level down.
                        node.addPathUnder(folderNode, Arrays.copyOfRange(path, 1, path.length), status);
                        return false;

                    }

                }
            }
            if (ret) {


                // No child matched, so for a selected file both this node and the new folder are
                // marked checked before the folder is attached.
                if (status) {
                    checked = true;
                    parent.checked = true;
                }
                addChild(parent);
                Log.i("folder_created", parent.getName());

                // The new folder's level was already set by the caller, so the remaining segments
                // land one level below it.
                parent.addPath(path, status);

            }
            return ret;

        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getName() {
            return name;
        }

        /**
         * Cascades the state through the whole subtree. Only leaves change their own and the host's priority;
         * folders only change their checked flag.
         */
        public void setChecked(boolean b) {
            this.checked = b;
            for (FileNode childNode : getChildren()) {
                // A node without children is handled as a file and its priority is set through
                // setNodeSelected; e.g. checking a folder sets priority 1 on every file below it.
                if (childNode.getChildren().size() == 0) {
                    setNodeSelected(childNode, checked);
                } else {
                    childNode.checked = b;

                }

                childNode.setChecked(b);
            }
        }
    }

    /**
     * Holds the views of one list row; the same holder is reused for both folder and file rows.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        TextView nameText, sizeText, priorityTitle;
        Spinner prioritySpinner;
        CheckBox checkBox;
        LinearLayout background;

        public FileViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_file_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.is_download);
            sizeText = (TextView) itemView.findViewById(R.id.txt_size);
            prioritySpinner = (Spinner) itemView.findViewById(R.id.spinner_priosrity);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
            priorityTitle = (TextView) itemView.findViewById(R.id.title_spinner_priosrity);
            background = (LinearLayout) itemView.findViewById(R.id.bg);
        }

    }

    /**
     * Draws one row per entry in nodes. The row's index is stored as a view tag so listeners look
     * up the node when clicked rather than keeping the one bound at first.
     */
    public class FileAdapter extends RecyclerView.Adapter {
        private Context context;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem(((FileViewHolder) holder), position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItem(parent, viewType);
        }

        public FileAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return nodes != null ? nodes.size() : 0;
        }

        public FileViewHolder inflateItem(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_select_files_with_progress, parent, false);
            return new FileViewHolder(itemView);
        }

        public void bindItem(FileViewHolder holder, final int position) {
            holder.background.setTag(position);
            Log.i("onBindViewHolder", position + "");


            holder.checkBox.setTag(position);
            // A folder click cascades to its whole subtree and a file click changes just that
            // file. Either can change ancestor folders, so all folders are recomputed and every
            // row is redrawn.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isCheckedCheckBox = ((CheckBox) v).isChecked();
                    int index = (Integer) v.getTag();
                    FileNode mfNode = nodes.get(index);
                    if (mfNode.file == null) {
                        mfNode.setChecked(isCheckedCheckBox);
                    } else
                        setNodeSelected(nodes.get(index), isCheckedCheckBox);
                    updateAllFolders();
                    adapter.notifyDataSetChanged();
                }
            });

            FileNode mNode = nodes.get(position);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The indent grows by 30 px per level beyond the first: level 1 gets 0 and level 3
            // gets 60.
            params.setMargins((mNode.getLevel() - 1) * 30, 0, 0, 0);

            holder.checkBox.setLayoutParams(params);
            // Rows with children are drawn as folders: spinner, size and progress hidden, a folder
            // icon on the checkbox, and the checkbox taken from the folder's flag.
            if (mNode.getChildren().size() > 0) {
                holder.prioritySpinner.setVisibility(View.GONE);
                holder.priorityTitle.setVisibility(View.GONE);
                holder.nameText.setText(mNode.getName());
                holder.sizeText.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getResources(), R.drawable.ic_folder, getActivity().getTheme()), null, null, null);
                holder.checkBox.setCompoundDrawablePadding(5);
                holder.checkBox.setChecked(mNode.checked);
                Log.i("folderN", mNode.getName());
            } else {
                // Views hidden or changed for a folder row are restored here because holders are
                // recycled between folder and file rows; the icon is cleared further down for the
                // same reason.
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.sizeText.setVisibility(View.VISIBLE);
                holder.prioritySpinner.setVisibility(View.VISIBLE);
                holder.priorityTitle.setVisibility(View.VISIBLE);
                ExtendedTorrentConfig mFile = mNode.file;

                // A file row is checked whenever its priority is not 0.
                if ((mFile.getPriority()) == 0) {
                    holder.checkBox.setChecked(false);
                } else {
                    holder.checkBox.setChecked(true);
                }


                // Spinner index from the file's priority: 7 gives 2, 4 gives 1, and any other priority
                // gives 0.
                int selectionValue = 0;
                switch (mNode.file.getPriority()) {
                    case 7:
                        selectionValue = 2;
                        break;
                    case 4:
                        selectionValue = 1;
                        break;
                }

                holder.progressBar.setProgress(mNode.file.getProgress());

                // The file null check matters because this listener stays on a holder that is
                // later rebound as a folder row, whose branch sets no click listener.
                holder.background.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = (Integer) v.getTag();
                        if (nodes.get(pos).file != null) {
                            openFile(nodes.get(pos).fileIndex);
                        }
                        Log.i("slct_name", nodes.get(pos).name + ":::" + pos);

                    }
                });
                holder.prioritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        Log.i("itemselect", position + "");
                        // pos is the row index from the spinner's tag, set below before
                        // setSelection; the position argument is the spinner item index.
                        int pos = (Integer) adapterView.getTag();
                        // Deselected files (priority 0) keep their priority when the spinner changes. An
                        // unchanged value is not sent to the host again, which covers the callback
                        // that follows setSelection during binding.
                        if (nodes.get(pos).file.getPriority() != 0 && nodes.get(pos).file.getPriority() != TorrentUtils.getPresetValue(position)) {
                            Log.i("shit_happ", nodes.get(pos).file.getPriority() + ":" + TorrentUtils.getPresetValue(position));
                            nodes.get(pos).file.setPriority(TorrentUtils.getPresetValue(position));

                            host.setFilePriority(nodes.get(pos).fileIndex,
                                    TorrentUtils.getPresetValue(position));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                holder.prioritySpinner.setTag(position);
                holder.prioritySpinner.setSelection(selectionValue);

                holder.nameText.setText(mFile.getName());


                holder.checkBox.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.sizeText.setText(TorrentUtils.formatSize(context, mFile.getDownloaded()) + "/" + mFile.getSizeText());

            }
        }
    }
}
