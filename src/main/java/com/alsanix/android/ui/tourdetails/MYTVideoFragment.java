/*
 * Plays one video chosen by the fragment's arguments. The two factory methods store either a tour
 * stop attachment with its tour's version group id, or a media object. onCreateView turns them
 * into a URI through getVideoUri, anchors a media controller to the player and starts playback at
 * once. Playback is paused in onPause and released in onDestroyView.
 */
package com.alsanix.android.ui.tourdetails;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alsanix.android.R;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.IOException;

/**
 * Full-screen player for a tour stop's video attachment (from the tour's files) or a collection
 * media object (from its URL). Added over the gallery; Back removes it.
 */
public class MYTVideoFragment extends Fragment {

    private static final String ARG_ATTACHMENT = "arg_attachment";
    private static final String ARG_TOUR_VERSION_GROUP_ID = "arg_tour_version_group_id";
    private static final String ARG_MEDIA_OBJECT = "arg_media_object";

    /**
     * Assigned in onCreateView, which always returns a view, so it is set by the time onPause and
     * onDestroyView use it.
     */
    private VideoView mVideoView;

    /**
     * Stores the attachment together with the tour's version group id, which getVideoUri needs to
     * find the tour's storage folder.
     */
    public static MYTVideoFragment newInstance(MYTTourStopAttachment media, int tourVersionGroupId, int stopVersionGroupId) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_ATTACHMENT, media);
        args.putInt(ARG_TOUR_VERSION_GROUP_ID, tourVersionGroupId);

        MYTVideoFragment fragment = new MYTVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores only the media object; getVideoUri uses it when no attachment argument is present and
     * plays its URL directly.
     */
    public static MYTVideoFragment newInstance(MYTDbMediaObject media) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_MEDIA_OBJECT, media);

        MYTVideoFragment fragment = new MYTVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_fragment, container, false);

        mVideoView = (VideoView) v.findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(getActivity());
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        // A null URI, from a failed path lookup or from missing arguments, leaves the player
        // without a source, and nothing starts.
        Uri videoUri = getVideoUri();
        if (videoUri != null) {
            mVideoView.setVideoURI(videoUri);
            mVideoView.start();
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        mVideoView.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mVideoView.stopPlayback();
    }

    @Nullable
    private Uri getVideoUri() {
        // An attachment argument takes precedence; the media object argument is read only when it
        // is absent.
        MYTTourStopAttachment attachment = getArguments().getParcelable(ARG_ATTACHMENT);
        if (attachment != null) {
            try {
                // Same layout as MYTTourStop.getAbsoluteFilePath: attachments/<id>/<file>.
                File tourFolder = MYTFileUtil.getTourStorageFolder(getArguments().getInt(ARG_TOUR_VERSION_GROUP_ID));
                // With an attachment id of 42 and a file named clip.mp4, the result is <tour
                // folder>/attachments/42/clip.mp4.
                File attachmentFolder = new File(new File(tourFolder, "attachments"), String.valueOf(attachment.getAttachmentId()));
                return Uri.fromFile(new File(attachmentFolder, attachment.getFilename()));
            } catch (IOException e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
                return null;
            }
        }

        MYTDbMediaObject mediaObject = getArguments().getParcelable(ARG_MEDIA_OBJECT);
        // The URL is parsed as given, so the VideoView plays from that address rather than from
        // local storage.
        return mediaObject != null ? Uri.parse(mediaObject.getUrl()) : null;
    }
}
