/*
 * Shows a torrent's general details from the parent TorrentHost fragment and lets the user toggle
 * sequential download and move the download folder. onCreate takes the host from the parent
 * fragment, and onCreateView binds the views and fills them from host.getTorrentInfo. The
 * sequential checkbox writes straight to the torrent handle's flags. Tapping the save-path row
 * starts a folder picker, and onActivityResult turns its answer into a path and asks the host to
 * move storage when that path differs from the current one.
 */
package com.galberia.torrentwiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.frostwire.jlibtorrent.TorrentFlags;
import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.TorrentHost;
import com.galberia.torrentwiz.TorrentUtils;
import com.galberia.torrentwiz.billing.SafPathResolver;
import com.galberia.torrentwiz.models.TorrentDetails;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

public class GeneralInfoFragment extends Fragment {
    private CheckBox sequentialCheck;
    private TextView savePathText;
    private TextView totalSizeText;
    private TextView createdOnText;
    private TextView hashText;
    private TextView createdWithText;
    private TextView commentsText;
    private TextView nameText;
    private TextView fileCountText;

    private ParentListener listener;
    private TorrentHost host;

    public interface ParentListener {
    }

    public GeneralInfoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_general_info, container, false);
        bindViews(layout);
        // When the host has no details yet, the views keep their layout defaults and the
        // sequential checkbox gets no click listener.
        TorrentDetails details = host.getTorrentInfo();
        if (details != null)
            showDetails(details);
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void showDetails(TorrentDetails details) {
        if (details != null) {
            savePathText.setText(details.getSavePath());
            totalSizeText.setText(TorrentUtils.formatSize(getActivity(), details.getTotalSize()));
            createdOnText.setText(TorrentUtils.formatDate(details.getAddedTime()));
            nameText.setText(details.getName());
            fileCountText.setText(details.getFileCount() + " Files");
            createdWithText.setText(details.getCreator());
            commentsText.setText(details.getComment());
            if (details.isSequential())
                sequentialCheck.setChecked(true);
            else
                sequentialCheck.setChecked(false);
            hashText.setText(details.getInfoHash());
            // The checkbox state after the click is applied straight to the handle; the shown
            // details object is not updated.
            sequentialCheck.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSeq = ((CheckBox) v).isChecked();
                    if (isSeq)
                        host.getTorrentHandle().setFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD);
                    else
                        host.getTorrentHandle().unsetFlags(TorrentFlags.SEQUENTIAL_DOWNLOAD);
                }
            });
        }
    }

    private void bindViews(View container) {
        savePathText = (TextView) container.findViewById(R.id.tv_save_path);
        totalSizeText = (TextView) container.findViewById(R.id.tv_total_size);
        createdOnText = (TextView) container.findViewById(R.id.tv_created_on);
        hashText = (TextView) container.findViewById(R.id.tv_hash);
        createdWithText = (TextView) container.findViewById(R.id.tv_created_with);
        commentsText = (TextView) container.findViewById(R.id.tv_comments);
        sequentialCheck = (CheckBox) container.findViewById(R.id.is_seq);
        nameText = (TextView) container.findViewById(R.id.tv_torr_name);
        fileCountText = (TextView) container.findViewById(R.id.tv_file_count);

        container.findViewById(R.id.line_down_path).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While a storage move is running, only a toast is shown and no picker is started.
                if (host.getTorrentHandle().status().isMovingStorage()) {
                    Toast.makeText(getActivity(), getString(R.string.file_copying), Toast.LENGTH_SHORT).show();
                } else {
                    // On API 21 and above the system folder picker is tried first under request
                    // code 1267; the return skips the fallback once that picker has started.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                            i.putExtra("android.content.extra.SHOW_ADVANCED", true);
                            startActivityForResult(i, 1267);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Below API 21, or with no system folder picker, the bundled FilePickerActivity
                    // is used, answered under request code 222.
                    Intent newSaveIntent = new Intent(getActivity(), FilePickerActivity.class);
                    newSaveIntent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
                    newSaveIntent.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);
                    startActivityForResult(newSaveIntent, 222);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            // The bundled picker (222) answers with a URI that is read back to its file.
            String savePath = requestCode == 222 ? Utils.getFileForUri(data.getData()).getPath() : data.getData().getPath();
            // The system picker's tree URI is replaced by the path SafPathResolver derives from
            // the result, and null means none could be derived.
            if (requestCode == 1267) {
                savePath = SafPathResolver.resolvePath(getActivity().getApplicationContext(), data);
            }
            // A missing path shows a move-failed toast and leaves storage where it is.
            if (savePath == null) {
                Toast.makeText(getActivity(), getString(R.string.move_failed), Toast.LENGTH_LONG).show();
            } else {
                // Picking the current folder does nothing; otherwise the label shows the new path
                // at once and the move is handed to the host.
                if (!(savePath.equals(host.getTorrentHandle().savePath()))) {
                    savePathText.setText(savePath);
                    host.moveStorage(savePath);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
}
