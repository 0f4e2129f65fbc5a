/*
 * Hosts a card game on an Android SurfaceView: it builds the game from saved preferences, runs a
 * background loop that advances and redraws it, and routes touches into it. onSizeChanged builds
 * the game once and sets gameStarted, and the thread from startGameLoop only ticks and draws after
 * that. The game calls back through the WindowHost methods, which record a dirty area and status
 * text for the loop to use or pass requests on to the activity. The UI thread and the loop thread
 * share dirtyRect, statusText, panelVisible, panelRect and game. stopGameLoop must follow
 * startGameLoop, because it joins the thread that startGameLoop created.
 */
package com.melvarex.games.minhato.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.melvarex.games.minhato.R;
import com.melvarex.games.api.Renderer;
import com.melvarex.games.api.Sequencer;
import com.melvarex.games.api.Settings;
import com.melvarex.games.api.Tag;
import com.melvarex.games.api.WindowHost;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Piece;
import com.melvarex.games.movement.Rect2;
import com.melvarex.games.minhato.CardDeck;
import com.melvarex.games.minhato.MinhatoGame;
import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.minhato.android.CanvasRenderer;
import com.melvarex.games.minhato.android.ComputerPlayer;
import com.melvarex.games.minhato.android.DefaultImage;
import com.melvarex.games.minhato.android.FileStatsPlayer;
import com.melvarex.games.minhato.android.LocalPlayer;
import com.melvarex.games.minhato.android.SoundEffect;
import com.melvarex.games.minhato.android.activity.GameActivity;
import com.melvarex.games.minhato.core.AppState;

import java.io.File;
import java.security.InvalidParameterException;

import static com.melvarex.games.minhato.R.color.background;

/**
 * Implements WindowHost so the game can call back into the view, and Runnable so the view itself
 * is the loop body that startGameLoop runs on its own thread.
 */
public class GameView extends SurfaceView implements WindowHost, Runnable {
    // Padding around the status panel text, rescaled to the view in updateSizes()
    private static int marginX = 16;
    /**
     * Static, so setLayoutSizes rewrites it for every instance of this view at once.
     */
    private static int marginY = 10;
    private Paint backgroundPaint = new Paint();
    private Bitmap backgroundBitmap;
    /**
     * The game being played, typed as the api GameView interface rather than this class; it stays
     * null until setupGame runs, and the touch handlers use it without a null check.
     */
    private com.melvarex.games.api.GameView game = null;
    /**
     * Set true at the end of the first onSizeChanged; until then the loop only sleeps.
     */
    private boolean gameStarted = false;
    /**
     * Passed to Piece.setCamera in initResources.
     */
    private Tag listener = new DefaultImage();

    /**
     * Null means there is nothing to draw. repaint sets it to the whole view, markDirty grows it,
     * and the loop clears it and then redraws the entire frame, whatever area it covers.
     */
    private Rect dirtyRect = null;
    // Loop ticks before a new game is started; 0 once a saved game was restored
    private int countdown = 200;

    /**
     * Game-supplied text split on "\n" into panel lines; while it is null no panel is drawn.
     */
    private String statusText = null;
    private Paint messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // mechanisms for toggling the panel
    private Rect panelRect;
    /**
     * Holds the time before which toggles are ignored. Starting at the creation time lets the
     * first tap toggle straight away.
     */
    private long lastToggleTime = System.currentTimeMillis();

    private Paint panelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int panelBackgroundColor;
    private int panelEdgeColor;
    private int panelTextColor;
    private Sequencer wawaSound;
    private Sequencer applauseSound;
    private Sequencer slapSound;
    private Sequencer asianRiffSound;
    private Sequencer swooshSound;
    private Sequencer boingSound;
    private Sequencer harpSound;
    private Sequencer booSound;
    private GameActivity gameActivity;
    private boolean panelVisible;
    /**
     * -1 means no game has been built yet; 5 selects a demo with two computer players and no local
     * player.
     */
    private int playerCount = -1;
    /**
     * Volatile because stopGameLoop writes it on the UI thread while run reads it on the loop
     * thread.
     */
    private volatile boolean running = false;
    private Thread gameThread;
    private SurfaceHolder holder;
    /**
     * Besides playing sounds, its being non-null marks that initResources has already run.
     */
    private FileStatsPlayer soundController = null;
    private Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Created on the first size change and updated in place afterwards, so holders of the
     * reference see later sizes.
     */
    private Rect2 windowRect;

    /**
     * Only the surface holder is kept here; the game is built once the view has a size.
     */
    public GameView(Context context, GameActivity gameActivity) {
        super(context);
        this.gameActivity = gameActivity;
        holder = this.getHolder();
    }

    /**
     * Each line takes the same height, |top| + |bottom| + |leading|, and the width is the widest
     * line's right edge. For example, top -30, bottom 8 and leading 0 give 38 per line, so three
     * lines give a height of 114. The left edge stays 0, so width() is simply that widest right
     * edge.
     */
    private Rect measureText(String text, Paint panelPaint) {
        Rect bounds = new Rect();
        Rect lineBounds = new Rect();
        int height = 0;
        Paint.FontMetricsInt metrics = panelPaint.getFontMetricsInt();

        height = Math.abs(metrics.top) + Math.abs(metrics.bottom) + Math.abs(metrics.leading);

        for (String line : text.split("\\n")) {

            panelPaint.getTextBounds(line, 0, line.length(), lineBounds);

            bounds.bottom += height;
            bounds.right = Math.max(bounds.right, lineBounds.right);
        }

        return bounds;
    }

    /**
     * Writes the static margins, so the values apply to every instance.
     */
    private void setLayoutSizes(int marginX, int marginY, float titleSize, float messageSize, float panelTextSize) {
        GameView.marginX = marginX;
        GameView.marginY = marginY;
        titlePaint.setTextSize(titleSize);
        messagePaint.setTextSize(messageSize);
        panelPaint.setTextSize(panelTextSize);
    }

    /**
     * Places the panel on the side opposite the deck, centred vertically. When expanded it needs
     * statusText to be non-null; collapsed, it draws only a small tab with an arrow.
     */
    private void drawStatus(Canvas canvas) {
        Paint.FontMetricsInt metrics = panelPaint.getFontMetricsInt();
        final int height = getHeight();
        final int width = getWidth();
        if (panelVisible) {
            Rect textBounds = measureText(statusText, panelPaint);
            Point status = null;
            if (game.isDeckOnRight()) {
                // show panel on the left
                status = new Point(marginX, height / 2 - textBounds.height() / 2);
                panelRect = new Rect(status.x - marginX, status.y - marginY, status.x + textBounds.width() + marginX, status.y + textBounds.height() + marginY);
            } else {
                // show panel on the right
                status = new Point(width - (textBounds.width() + (marginX * 2)), (height - textBounds.height()) / 2);
                panelRect = new Rect(status.x - marginX, status.y - marginY, status.x + textBounds.width() + marginX, status.y + textBounds.height() + marginY);
            }
            // drawText positions text by its baseline, so y moves down by the ascent from the top
            // of the block.
            status.y += Math.abs(metrics.ascent);
            panelPaint.setStyle(Style.FILL);
            panelPaint.setColor(panelBackgroundColor);
            canvas.drawRect(panelRect, panelPaint);
            panelPaint.setStyle(Style.STROKE);
            panelPaint.setColor(panelEdgeColor);
            // Insetting keeps the stroked edge inside the filled area. panelRect stays inset
            // afterwards, so the touch target shrinks by 2 px on each side.
            panelRect.inset(2, 2);
            canvas.drawRect(panelRect, panelPaint);
            drawTextLines(canvas, status, panelPaint);
        } else {
            // User toggled panel back to minimized mode
            final int radius = (metrics.top - metrics.bottom) * -1 ;
            if (game.isDeckOnRight())
                panelRect = new Rect(2, height / 2 - radius, radius, height/2 + radius);
            else
                panelRect = new Rect(width - radius, height / 2 - radius, width, height / 2 + radius);
            panelPaint.setStyle(Style.FILL);
            panelPaint.setColor(panelBackgroundColor);
            canvas.drawRect(panelRect, panelPaint);

            panelPaint.setStyle(Style.STROKE);
            panelPaint.setStrokeWidth(2);
            panelPaint.setColor(panelEdgeColor);
            // Two lines meeting at the tab's vertical centre form an arrowhead that points away
            // from the screen edge the tab sits on.
            if (game.isDeckOnRight()) {
                canvas.drawLine(panelRect.left + 2, panelRect.top + 4, panelRect.right - 2, panelRect.exactCenterY(), panelPaint);
                canvas.drawLine(panelRect.left + 2, panelRect.bottom - 4, panelRect.right - 2, panelRect.exactCenterY(), panelPaint);
            } else {
                canvas.drawLine(panelRect.right - 2, panelRect.top + 4, panelRect.left + 2, panelRect.exactCenterY(), panelPaint);
                canvas.drawLine(panelRect.right - 2, panelRect.bottom - 4, panelRect.left + 2, panelRect.exactCenterY(), panelPaint);
            }
            // Stroke width 0 is a hairline; resetting it keeps the 2 px width from affecting later
            // panel and frame outlines.
            panelPaint.setStrokeWidth(0);
            // This is done after drawing, so it only enlarges the touch target, by 16 px on each
            // side, to make the small tab easier to hit.
            panelRect.inset(-16, -16);
        }
    }

    /**
     * Advances status.y in place, so the Point passed in ends up below the last line.
     */
    private void drawTextLines(Canvas canvas, Point status, Paint panelPaint) {
        Paint.FontMetricsInt metrics = panelPaint.getFontMetricsInt();
        int height = Math.abs(metrics.top) + Math.abs(metrics.bottom) + Math.abs(metrics.leading);

        panelPaint.setStyle(Style.FILL);
        panelPaint.setColor(panelTextColor);
        for (String s : statusText.split("\\n")) {
            canvas.drawText(s, status.x, status.y, panelPaint);
            status.y += height;
        }
    }

    /**
     * Decoded and scaled to the current view size on first use, then cached; a later size change
     * does not rescale it.
     */
    private Bitmap getBackgroundBitmap() {
        if (backgroundBitmap == null) {
            final int width = this.getWidth();
            final int height = this.getHeight();
            Resources res = this.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.minhato_bg);
            backgroundBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        }
        return backgroundBitmap;
    }

    /**
     * Sizes everything from the longer side. For 1920 x 1080: marginX 32, marginY 30, title 60,
     * message 48, panel text about 43.6. It then loads resources that depend on the context.
     */
    private void updateSizes() {
        float longSide = this.getWidth();
        float wHeight = this.getHeight();
        longSide = (longSide > wHeight ? longSide : wHeight);
        wHeight = longSide / 60;
        setLayoutSizes(
                (int) longSide / 60,
                (int) (wHeight - 2),
                longSide / 32,
                longSide / 40,
                longSide / 44);
        initResources();
    }

    /**
     * Runs its body only once, guarded by soundController. It reads AppState.preferences, which
     * must already be set.
     */
    private void initResources() {
        if (soundController == null) {
            soundController = new FileStatsPlayer(this);
            soundController.setSoundEnabled(AppState.preferences.getBoolean("SoundEnabled", true));
            panelVisible = AppState.preferences.getBoolean("GamePanelVisible", true);
            Context context = this.getContext();
            asianRiffSound = new SoundEffect(context, R.raw.asian_riff, false);
            swooshSound = new SoundEffect(context, R.raw.swoosh, false);
            slapSound = new SoundEffect(context, R.raw.slap, true);
            boingSound = new SoundEffect(context, R.raw.boing, false);
            harpSound = new SoundEffect(context, R.raw.harp, false);
            wawaSound = new SoundEffect(context, R.raw.wawa, false);
            applauseSound = new SoundEffect(context, R.raw.applause, false);
            booSound = new SoundEffect(context, R.raw.boo, false);
            Resources resources = this.getResources();
            Piece.setCamera(listener);
            titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
            titlePaint.setColor(resources.getColor(R.color.TITLE_COLOR));
            messagePaint.setColor(resources.getColor(R.color.MSG_COLOR));
            panelPaint.setTypeface(Typeface.DEFAULT_BOLD);
            panelBackgroundColor = resources.getColor(R.color.PANEL_BACKGROUND_COLOR);
            panelEdgeColor = resources.getColor(R.color.PANEL_EDGE_COLOR);
            panelTextColor = resources.getColor(R.color.PANEL_TEXT_COLOR);
            backgroundPaint.setColor(resources.getColor(background));
        }
    }

    /**
     * Builds a new game only when the count differs from the current one, so calling it again with
     * the same count keeps the existing game. It needs initResources to have run first, because it
     * passes on the sound controller and the sound effects.
     */
    private void setupGame(int num_players) {

        if (this.playerCount != num_players) {
            Resources resources = getResources();
            Bitmap computerBitmap = BitmapFactory.decodeResource(resources, R.drawable.generic_computer);

            String playerName = "Player";
            Bitmap profileBitmap = null;
            // A logged-in session supplies the name, and its avatar is used only if already in the
            // image cache; otherwise the generic profile image is used.
            if (AppState.session != null && AppState.session.isLoggedIn()) {
                playerName = AppState.session.getDisplayName();
                String avatarUrl = AppState.session.getImageUrl();
                if (avatarUrl != null && avatarUrl.length() > 0 && AppState.imageCache.contains(avatarUrl)) {
                    profileBitmap = AppState.imageCache.get(avatarUrl);
                }
            }
            if (profileBitmap == null) {
                profileBitmap = BitmapFactory.decodeResource(resources, R.drawable.generic_profile);
            }
            LocalPlayer localPlayer = new LocalPlayer(soundController, AppState.preferences, playerName, profileBitmap);
            this.playerCount = num_players;
            switch (this.playerCount) {
                case 2:
                    game = new MinhatoGame(false, localPlayer, new ComputerPlayer("Computer", computerBitmap));
                    break;
                case 3:
                    game = new MinhatoGame(false, localPlayer,
                            new ComputerPlayer("Computer 1", computerBitmap),
                            new ComputerPlayer("Computer 2", computerBitmap));
                    break;
                case 4:
                    game = new MinhatoGame(false, localPlayer,
                            new ComputerPlayer("Computer 1", computerBitmap),
                            new ComputerPlayer("Computer 2", computerBitmap),
                            new ComputerPlayer("Computer 3", computerBitmap));
                    break;
                case 5:
                    game = new MinhatoGame(false,
                            new ComputerPlayer("Demo 1", computerBitmap),
                            new ComputerPlayer("Demo 2", computerBitmap));
                    break;
                default:
                    // Counts other than 2 to 5 are rejected. playerCount has already been
                    // overwritten at this point.
                    throw new InvalidParameterException("Cannot support " + this.playerCount + " players ");
            }
            game.setGame(this.soundController);
            game.setTickRate(10);
            game.setSounds(asianRiffSound, swooshSound, slapSound, boingSound, harpSound, wawaSound, applauseSound, booSound);

            // The deck side is read from the activity's preference key, defaulting to the right.
            boolean deckOnRight = AppState.preferences.getBoolean(
                    gameActivity.getString(R.string.deck_on_right_key), true);
            game.setDeckOnRight(deckOnRight);
            // The demo choice is never saved, so the next launch returns to the last real player
            // count.
            if (num_players != 5)
                AppState.preferences.edit().putInt("Players", this.playerCount).apply();
        }
    }

    @Override
    public void repaint() {
        // Replaces any pending region with the whole view, in the view's position within its
        // parent.
        dirtyRect = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
    }

    /**
     * -1 means use the saved count. A saved or default 5 counts as a first run: 2 is stored for
     * next time and a toast shown, but this call still sets up the demo.
     */
    public void startGame(int num_players) {
        if (num_players == -1) {
            num_players = AppState.preferences.getInt("Players", 5);
            if (num_players == 5) {
                AppState.preferences.edit().putInt("Players", 2).apply();
                Toast.makeText(getContext(), R.string.first_run_demo, Toast.LENGTH_LONG).show();
            }
        }
        setupGame(num_players);
        game.startNewGame();
    }

    /**
     * The press always goes to the game first. A touch inside panelRect toggles the panel at most
     * once per 800 ms, and the new state is saved.
     */
    public void handleTouch(int x, int y) {
        game.handlePress(x, y);
        if (lastToggleTime < System.currentTimeMillis() &&
                (panelRect != null && panelRect.contains(x, y))) {
            // Toggled panel mode after 800ms - controls auto-repeat
            lastToggleTime = System.currentTimeMillis() + 800;
            panelVisible = !panelVisible;
            if (AppState.preferences != null)
                AppState.preferences.edit().putBoolean("GamePanelVisible", panelVisible).apply();
        }
        this.repaint();
    }

    @Override
    public void markDirty(Rect2 rect2) {
        if (dirtyRect == null) {
            // Nothing to invalidate
            dirtyRect = new Rect(rect2.left, rect2.top, rect2.right, rect2.bottom);
        } else
            dirtyRect.union(rect2.left, rect2.top, rect2.right, rect2.bottom);
    }

    @Override
    public void addFormation(Formation formation) {
        // The formation is handed to the activity to show as a popup.
        gameActivity.showPopup(formation);
    }

    @Override
    public void renderFrame(Renderer renderer, Settings settings, Rect2 rect, boolean dirty) {
        if (dirty) {
            panelPaint.setStyle(Style.STROKE);
            panelPaint.setColor(panelEdgeColor);
            // Four 1 px outlines, each inset one pixel, give a thick border. The
            // caller's rect is changed in place and is grown back afterwards.
            for (int i = 0; i < 4; i++) {
                ((CanvasRenderer) renderer).drawRect(new Rect(rect.left, rect.top, rect.right, rect.bottom), panelPaint);
                rect.inset(1, 1);
            }
            rect.inset(-4, -4);
        }
    }

    @Override
    public void onAvatarClicked(Settings settings) {
        // Only logs the click.
        Log.d(getClass().getName(), settings.getLabel() + " avatar clicked");
    }

    @Override
    public void setStatusText(String text) {
        statusText = text;
    }

    @Override
    public void startDialog(String title, int localIndex, String[] scoreLines, PlayerHand[] hands) {
        gameActivity.showResultDialog(title, localIndex, scoreLines, hands);
    }

    @Override
    public void showToast(String text, boolean longTime) {
        // The activity's toast is called with an empty title.
        gameActivity.showToast("", text, longTime);
    }

    @Override
    public void setScoreTitle(boolean partnered, int[] scores) {
        StringBuilder sb = new StringBuilder();
        // With partnered, scores needs at least two entries. For example, {3, 5, 7} without
        // partnered gives "3-5-7 - " followed by the subtitle.
        for (int i = 0; i < (partnered ? 2 : scores.length); i++)
            sb.append(scores[i]).append((i < (partnered ? 2 : scores.length) - 1) ? "-" : "");
        // With partnered and scores {10, 4, 9, 1}, only the first two are used, giving "10-4 - "
        // plus the game's subtitle.
        this.gameActivity.setGameTitle(sb.toString() + " - " + this.game.getSubtitle());
    }

    /**
     * The drag goes to the game, and moving across the panel toggles it under the same 800 ms
     * lockout as a tap.
     */
    public void handleTouchMove(int x, int y) {
        game.handleDrag(x, y);
        if (lastToggleTime < System.currentTimeMillis() &&
                (panelRect != null && panelRect.contains(x, y))) {
            // Toggled panel mode after 800ms - controls auto-repeat
            lastToggleTime = System.currentTimeMillis() + 800;
            panelVisible = !panelVisible;
            if (AppState.preferences != null)
                AppState.preferences.edit().putBoolean("GamePanelVisible", panelVisible).apply();
        }
        this.repaint();
    }

    @Override
    public boolean isRingerMuted() {
        // Any mode other than normal, such as silent or vibrate, counts as muted.
        AudioManager audioManager = (AudioManager) gameActivity.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    public void handleTouchEnd(int x, int y) {
        // No repaint here; the game marks its own changes through markDirty.
        game.handleRelease(x, y);
    }

    /**
     * This can be called before the view has a size, so it runs initResources itself if needed.
     */
    public boolean isSoundEnabled() {
        if (soundController == null)
            initResources();
        return soundController.isSoundEnabled();
    }

    /**
     * Turns sound off first so nothing plays while stopping. The join returns once the loop
     * finishes its current pass, which may include a sleep of up to 100 ms.
     */
    public void stopGameLoop() {
        if (soundController != null)
            soundController.setSoundEnabled(false);
        running = false;
        try {
            gameThread.join();
        } catch (InterruptedException e) {
            Log.e(getClass().getSimpleName(), e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
        gameThread = null;
    }

    /**
     * Rereads the deck side and sound preferences on every start, and forces a full repaint so the
     * new thread's first frame draws everything. Each call starts a new thread.
     */
    public void startGameLoop() {
        if (game != null)
            game.setDeckOnRight(AppState.preferences.getBoolean(gameActivity.getString(
                    R.string.deck_on_right_key), true));
        this.repaint();
        if (soundController != null)
            soundController.setSoundEnabled(AppState.preferences.getBoolean("SoundEnabled", true));
        running = true;
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void showHint() {
        game.showHint();
    }

    /**
     * Needs soundController, so initResources must have run; the new setting is saved before it is
     * applied.
     */
    public void toggleSound() {
        boolean enabled = !soundController.isSoundEnabled();
        AppState.preferences.edit().putBoolean("SoundEnabled", enabled).apply();
        soundController.setSoundEnabled(enabled);
    }

    public com.melvarex.games.api.GameView getGame() {
        return game;
    }

    @Override
    public File getStatsFile() {
        // Stats are kept in the app's private files directory.
        return getContext().getFileStreamPath("GameStats.dat");
    }

    @Override
    public Rect2 getWindowRect() {
        return this.windowRect;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (this.windowRect == null)
            this.windowRect = new Rect2(0, 0, w, h);
        else {
            this.windowRect.right = w;
            this.windowRect.bottom = h;
        }
        if (game == null) {
            updateSizes();
            CardDeck.setScreenWidth(w);
            CardDeck.setScreenHeight(h);
            // With nothing saved the default is 5, so a first run shows the demo and stores 2 for
            // later.
            int lastChoice = AppState.preferences.getInt("Players", 5);
            if (lastChoice == 5) {
                // new install
                AppState.preferences.edit().putInt("Players", 2).apply();
                Toast.makeText(getContext(), R.string.first_run_demo, Toast.LENGTH_LONG).show();
            }
            setupGame(lastChoice);
            try {
                String stateText = AppState.preferences.getString("Minhato", null);
                // A successful restore sets countdown to 0 so the loop never starts a fresh game.
                // A failure or exception leaves it at 200, so a new game starts after about 200
                // loop passes, roughly 2 s at the 10 ms sleep.
                if (stateText != null && game.restoreState(null, stateText)) {
                    countdown = 0;
                }
            } catch (Exception e) {
                Log.d(getClass().getSimpleName(), "Resume Exception: " + e.getMessage());
            }
            game.layoutPiles();
            this.repaint();
            // Set last, so the loop only ticks once the piles are laid out.
            this.gameStarted = true;
        }
    }

    @Override
    public void run() {
        while (running) {
            if (gameStarted) {
                if (countdown > 0) {
                    countdown--;
                    if (countdown == 0) {
                        // Starts with the count chosen by setupGame, which may be the demo's 5.
                        startGame(this.playerCount);
                    }
                }
                game.tick();
                if (dirtyRect != null) {
                    // Leaves dirtyRect set, so the frame is drawn once the surface becomes valid
                    // again.
                    if (!holder.getSurface().isValid())
                        continue;
                    Canvas canvas = holder.lockCanvas();
                    // Cleared before the frame is drawn, so a redraw asked for while it is being
                    // drawn gets a frame of its own.
                    dirtyRect = null;
                    Rect bounds = new Rect(this.getLeft(), this.getTop(), this.getRight(), this.getBottom());
                    Renderer renderer = new CanvasRenderer(canvas, bounds);
                    canvas.drawBitmap(
                            this.getBackgroundBitmap(),
                            0,
                            0,
                            "Dealing...".equals(statusText) ?
                                    backgroundPaint :
                                    panelPaint
                    );
                    canvas.drawColor(backgroundPaint.getColor());

                    this.game.drawTable(renderer);
                    // The status panel is drawn over the game only while no won pile is spread and
                    // a title has been set.
                    if (!game.isPileSpread()) {
                        if (statusText != null)
                            drawStatus(canvas);
                    }
                    // A failure to post is logged and the loop carries on to the next pass.
                    try {
                        holder.unlockCanvasAndPost(canvas);
                    } catch (IllegalArgumentException e) {
                        Log.e(getClass().getSimpleName(), "IllegalArgumentException attempting to unlock canvas");
                    }
                }
            }
            // After 100 s without a touch the sleep grows from 10 ms to 100 ms, slowing ticks
            // while idle.
            int time = 10;
            try {
                if (game != null && game
                        .getLastTouchTime() < (System.currentTimeMillis() - 100000)) time = 100;
                Thread.sleep(time);

            } catch (java.lang.InterruptedException ie) {
                Log.d(getClass().getSimpleName(), ie.getMessage());
            }
        }
    }
}
