/*
 * A LinearLayout that plays an NNMedia onto a SurfaceView inside it and drives the play, replay,
 * pause, stop, seek and volume controls it finds among its children by id name. Child views are
 * looked up when inflation finishes, and again on the first size change, which also registers for
 * surface callbacks. The player's display is tied to the surface only once the media is loaded and
 * the surface exists. setMedia and surfaceCreated both try the link, so whichever comes second
 * completes it, and the link also wires the control events and resets the seek bar. Status changes
 * from the media then update the labels, the seek bar and the enabled state of the buttons.
 */
package com.brabezo.nscreen.android.components.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brabezo.nscreen.android.components.resource.NNMedia;
import com.brabezo.nscreen.android.util.ResourceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MediaPlayView extends LinearLayout implements SurfaceHolder.Callback, NNMedia.StatusChangeListener {
    private static final String LOG_TAG = "MediaPlayView";

    /**
     * Read at click and seek time, so a later setMedia redirects the existing listeners to the new
     * media.
     */
    private NNMedia media;

    private TextView statusView;

    private Button playBtn;
    private Button replayBtn;
    private Button pauseBtn;
    private Button stopBtn;

    private SeekBar seekBar;
    private SeekBar volumeBar;
    /**
     * True while the user drags the seek thumb. onSeekChange skips its updates meanwhile, so
     * playback progress does not pull the thumb away from the finger.
     */
    private boolean isSeekBarDragging;

    private TextView currentTimeView;
    private TextView durationView;
    /**
     * When true, each disabled button is also hidden with GONE and each enabled one is made
     * visible.
     */
    private boolean setControlsVisibility;
    private SurfaceView surface;
    private SurfaceHolder holder;
    /**
     * True between surfaceCreated and surfaceDestroyed. It is read and written only through the
     * synchronized accessors.
     */
    private boolean _holderActivated = false;

    /**
     * Only refreshControlButtonsState reads it, and it starts false.
     */
    private boolean enableStopBtnOnPause = false;
    private boolean enablePlayBtnOnPause = false;


    public MediaPlayView(Context context) {
        super(context);
    }

    public MediaPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public NNMedia getMedia() {
        return media;
    }

    /**
     * Precondition: media must not be null, because the listener is set on it at once.
     */
    public void setMedia(NNMedia media) {
        this.media = media;
        this.media.setStatusChangeListener(this);

        if(isHolderActivated()){
            linkVideoWithSurface();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Log.d(LOG_TAG, "On Finish Inflate");

        // In the layout editor the lookups are skipped, so the fields stay null there.
        if(isInEditMode()) return;

        // Ids are resolved by name through ResourceHelper. A missing id leaves its field null. The
        // surface_view child must exist, because getHolder is called on it directly.
        statusView = (TextView) findViewById(ResourceHelper.getRIdValue(getContext(), "tv_status"));
        playBtn = (Button)findViewById(ResourceHelper.getRIdValue(getContext(), "btn_play"));
        replayBtn = (Button)findViewById(ResourceHelper.getRIdValue(getContext(), "btn_replay"));
        pauseBtn = (Button)findViewById(ResourceHelper.getRIdValue(getContext(), "btn_pause"));
        stopBtn = (Button)findViewById(ResourceHelper.getRIdValue(getContext(), "btn_stop"));
        seekBar = (SeekBar)findViewById(ResourceHelper.getRIdValue(getContext(), "seek_bar"));
        volumeBar = (SeekBar)findViewById(ResourceHelper.getRIdValue(getContext(), "volume_bar"));

        currentTimeView = (TextView)findViewById(ResourceHelper.getRIdValue(getContext(), "tv_current_time"));
        durationView = (TextView)findViewById(ResourceHelper.getRIdValue(getContext(), "tv_duration"));
        surface = (SurfaceView)findViewById(ResourceHelper.getRIdValue(getContext(), "surface_view"));
        holder = surface.getHolder();
    }

    ///Life Cycle for declared views.
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(LOG_TAG, "On Size Changed");

        // Runs on every size change, but the viewSetted flag lets setViews do its work only once.
        setViews();
    }


    public SeekBar getSeekBar() {
        return seekBar;
    }

    /**
     * Guards setViews so the surface callback is added only once and surface events are not
     * delivered twice.
     */
    private boolean viewSetted = false;
    private void setViews(){
        if(viewSetted) return;
        viewSetted = true;

        statusView = (TextView) findViewById(ResourceHelper.getRIdValue(getContext(), "tv_status"));
        playBtn = (Button)findViewById(ResourceHelper.getRIdValue(getContext(), "btn_play"));
        replayBtn = (Button)findViewById(ResourceHelper.getRIdValue(getContext(), "btn_replay"));
        pauseBtn = (Button)findViewById(ResourceHelper.getRIdValue(getContext(), "btn_pause"));
        stopBtn = (Button)findViewById(ResourceHelper.getRIdValue(getContext(), "btn_stop"));
        seekBar = (SeekBar)findViewById(ResourceHelper.getRIdValue(getContext(), "seek_bar"));
        volumeBar = (SeekBar)findViewById(ResourceHelper.getRIdValue(getContext(), "volume_bar"));

        currentTimeView = (TextView)findViewById(ResourceHelper.getRIdValue(getContext(), "tv_current_time"));
        durationView = (TextView)findViewById(ResourceHelper.getRIdValue(getContext(), "tv_duration"));
        surface = (SurfaceView)findViewById(ResourceHelper.getRIdValue(getContext(), "surface_view"));
        holder = surface.getHolder();
        // From here on, surfaceCreated and surfaceDestroyed drive the activated flag and the link.
        holder.addCallback(this);
        refreshControlButtonsState();
    }

    /**
     * Each button listener is optional, but the seek bar, volume bar and both time labels must
     * exist. It runs from linkVideoWithSurface, and also from Prepared or Stopped when the play
     * button has no listener yet. Running it again replaces the listeners and resets the volume
     * bar to full.
     */
    private void setEvents(){
        if(playBtn != null) {
            playBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    media.play();
                }
            });
        }

        if(replayBtn != null) {
            replayBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    media.playAtStart();
                }
            });
        }

        if(pauseBtn != null) {
            pauseBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    media.pause();
                }
            });
        }

        if(stopBtn != null) {
            stopBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    media.pauseAndGotoStart();
                }
            });
        }

        isSeekBarDragging = false;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the thumb is released, passing the bar's progress, which is on
                // the duration's scale.
                media.seek(seekBar.getProgress());
                isSeekBarDragging = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarDragging = true;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for both user and programmatic changes, so the current-time label always
                // follows the bar.
                setCurrentTimeText(progress);
            }
        });

        volumeBar.setMax(100); // 0~100Value
        volumeBar.setProgress(100); // 0~100Value
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps 0..100 onto 0.0..1.0; for example, progress 50 gives volume 0.5.
                media.setVolume(progress/100.0f);
            }
        });


        // Both labels show 00:00 until a duration is set.
        setDurationText(0);
        setCurrentTimeText(0);
    }

    /////Pub Funcs.
    public boolean isSetControlsVisibility() {
        return setControlsVisibility;
    }

    public void setSetControlsVisibility(boolean setControlsVisibility) {
        this.setControlsVisibility = setControlsVisibility;
    }


    /**
     * Unlike refreshControlButtonsState, it has no null checks, so all six controls must exist.
     */
    private void setInteractionAvailable(boolean enable){
        playBtn.setEnabled(enable);
        replayBtn.setEnabled(enable);
        pauseBtn.setEnabled(enable);
        stopBtn.setEnabled(enable);
        seekBar.setEnabled(enable);
        volumeBar.setEnabled(enable);
    }

    /**
     * Works out four flags from the media status, then applies them to whichever buttons exist.
     * With no media, status None or any unlisted status, all four buttons are disabled. Example:
     * Paused with enableStopBtnOnPause false enables only play and replay.
     */
    public void refreshControlButtonsState(){
        boolean enablePlay = true, enableReplay = true, enablePause = true, enableStop = true;
        if(media != null) {
            switch (media.getStatus()){
                case None:
                    enablePlay = enableReplay = enablePause = enableStop= false;
                    break;
                case Prepared:
                    enablePlay = true;
                    enableReplay = true;
                    enablePause = false;
                    enableStop = false;
                    break;
                case Playing:
                    enablePlay = false;
                    enableReplay = true;
                    enablePause = true;
                    enableStop = true;
                    break;
                case Paused:
                    if(this.enableStopBtnOnPause){
                        enablePlay = true;
                        enableReplay = true;
                        enablePause = false;
                        enableStop = true;
                    } else {
                        enablePlay = true;
                        enableReplay = true;
                        enablePause = false;
                        enableStop = false;
                    }

                    break;
                case StoppedAtEnd:
                case Stopped:
                    enablePlay = true;
                    enableReplay = true;
                    enablePause = false;
                    enableStop = false;
                    break;
                default:
                    enablePlay = false;
                    enableReplay = false;
                    enablePause = false;
                    enableStop = false;
                    break;
            }
        } else {
            enablePlay = false;
            enableReplay = false;
            enablePause = false;
            enableStop = false;
        }

        if(playBtn != null) {
            playBtn.setEnabled(enablePlay);
            if(this.isSetControlsVisibility())
                playBtn.setVisibility(enablePlay ? View.VISIBLE : View.GONE);

        }

        if(replayBtn != null) {
            replayBtn.setEnabled(enableReplay);
            if(this.isSetControlsVisibility())
                replayBtn.setVisibility(enableReplay ? View.VISIBLE : View.GONE);
        }

        if(pauseBtn != null) {
            pauseBtn.setEnabled(enablePause);
            if(this.isSetControlsVisibility())
                pauseBtn.setVisibility(enablePause ? View.VISIBLE : View.GONE);
        }

        if(stopBtn != null) {
            stopBtn.setEnabled(enableStop);
            if(this.isSetControlsVisibility())
                stopBtn.setVisibility(enableStop ? View.VISIBLE : View.GONE);
        }
    }

    @SuppressLint("SimpleDateFormat")
    private void setDurationText(int milliseconds){
        // Only minutes and seconds are shown, so a value of an hour or more wraps. For example,
        // 3,725,000 ms (62:05) prints as 02:05. The format is in UTC, so the zone adds nothing.
        Date date = new Date(milliseconds);
        SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        durationView.setText(dateFormat.format(date));
    }

    @SuppressLint("SimpleDateFormat")
    private void setCurrentTimeText(int milliseconds){
        Date date = new Date(milliseconds);
        SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        currentTimeView.setText(dateFormat.format(date));
    }

    public SurfaceHolder getHolder() {
        return holder;
    }

    private void linkVideoWithSurface(){
        // setMedia and surfaceCreated both call this, and all three conditions must hold. If the
        // media is not loaded yet, a later Prepared status sets the display instead.
        if(media != null && media.isLoaded() && isHolderActivated()){
            Log.d(LOG_TAG, "Link Video : " + isHolderActivated());
            media.getMediaPlayer().setDisplay(holder);
            setEvents();

            int duration = media.getDuration();
            // The bar's max is set to the media duration, so its progress, the seek value and the
            // labels' milliseconds all share one scale.
            seekBar.setMax(duration);
            seekBar.setProgress(0);

            setDurationText(duration);
            refreshControlButtonsState();
            media.pauseAndGotoStart();
        }
    }

    @Override
    public void onStatusChange(NNMedia sender, NNMedia.Status status) {
        Log.d(LOG_TAG, "On Status Change : " + status);
        // statusView must exist. It shows the status enum's name.
        statusView.setText(status.toString());
        switch (status){
            case None:
                break;
            // Prepared and Stopped reattach the display while the surface lives, reset the bar to
            // zero with the duration as max, then seek the media to zero. Media that was not yet
            // loaded when it was linked gets the controls' events here.
            case Prepared:
            case Stopped:
            {
                // A play button with no click listener marks events that are not wired yet. If
                // there is no play button, setEvents is not called from here.
                if(playBtn != null && !playBtn.hasOnClickListeners()) setEvents();
                if(isHolderActivated()) media.getMediaPlayer().setDisplay(holder);
                int duration = sender.getDuration();
                seekBar.setMax(duration);
                seekBar.setProgress(0);
                setDurationText(duration);
                refreshControlButtonsState();

                sender.seek(0);
            }
                break;
            case Playing:
                break;
            case Paused:
                break;
            case StoppedAtEnd:
            {
                // Moving the bar to its max also fires onProgressChanged, so the current-time
                // label shows the full duration.
                int max = seekBar.getMax();
                seekBar.setProgress(max);
            }
                break;
            default:
                break;
        }
        // Runs for every status. Prepared and Stopped also refreshed inside their branch.
        refreshControlButtonsState();
    }

    @Override
    public void onSeekChange(NNMedia sender, float position) {
        if(isSeekBarDragging) return;
        // Uses the sender's current position rather than the float argument.
        seekBar.setProgress(sender.getCurrentPosition());
    }


    public synchronized boolean isHolderActivated() {
        return _holderActivated;
    }

    /**
     * notifyAll wakes any thread waiting on this view's monitor after the flag changes.
     */
    public synchronized void setHolderActivated(boolean holderActivated) {
        this._holderActivated = holderActivated;
        notifyAll();
    }

    /////Callback from SurfaceHolder.
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(LOG_TAG, "SURFACE CREATED");
        setHolderActivated(true);
        linkVideoWithSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(LOG_TAG, "SURFACE Changed");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(LOG_TAG, "SURFACE Destroyed");
        // After this, the link and the Prepared/Stopped branch no longer set the display until the
        // surface is created again.
        setHolderActivated(false);
    }
}
