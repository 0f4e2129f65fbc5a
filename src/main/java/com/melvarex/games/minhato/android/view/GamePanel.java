/*
 * Runs a networked Minhato card game on a SurfaceView with its own render thread. The first
 * onSizeChanged sets up layout and resources, then creates one NetPlayer per session seat and the
 * game, and sets ready. From then on run() ticks the game and redraws the whole surface whenever
 * repaint() or markDirty() has left a non-null dirtyRect. Touch calls from the activity go to the
 * game, and a tap can also toggle the status panel. start() and stop() bracket the render thread
 * and the broadcast receiver that loads fresh session state when the stored game changes.
 */
package com.melvarex.games.minhato.android.view;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.melvarex.games.minhato.R;
import com.melvarex.games.api.GameView;
import com.melvarex.games.api.Renderer;
import com.melvarex.games.api.Sequencer;
import com.melvarex.games.api.Settings;
import com.melvarex.games.api.WindowHost;
import com.melvarex.games.minhato.android.activity.ChatActivity;
import com.melvarex.games.minhato.android.activity.NetGameActivity;
import com.melvarex.games.minhato.android.CanvasRenderer;
import com.melvarex.games.minhato.android.DefaultImage;
import com.melvarex.games.minhato.android.FileStatsPlayer;
import com.melvarex.games.minhato.android.NetPlayer;
import com.melvarex.games.minhato.android.SoundEffect;
import com.melvarex.games.minhato.core.AppState;
import com.melvarex.games.minhato.CardDeck;
import com.melvarex.games.minhato.MinhatoGame;
import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.minhato.data.model.Game;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Piece;
import com.melvarex.games.movement.Rect2;

import java.io.File;

public class GamePanel extends SurfaceView implements WindowHost, Runnable
{
	/**
	 * The render loop reads this flag, while start() and stop() write it from another thread, so
	 * it is volatile and each loop pass sees the latest value.
	 */
	volatile boolean running = false;
	Thread thread;

    private Paint backgroundPaint = new Paint();
    private Paint boxPaint = new Paint();
    private String message = null;
	private GameView game = null;
	private NetGameActivity activity;
	private Rect toggleRect;
	/**
	 * These are static, so every panel instance shares them, and each updateLayout() call
	 * overwrites them for all panels.
	 */
	private static int horizontalPadding = 16;
	private static int verticalPadding = 10;
	/**
	 * Set only at the end of startGame(), so the render loop neither ticks nor draws while game is
	 * still null.
	 */
	private boolean ready = false;
    private DefaultImage defaultImage = new DefaultImage();
    private SurfaceHolder holder;
    /**
     * A null value means nothing needs drawing. repaint() sets it to the full view bounds and
     * markDirty() widens it, but a non-null value makes run() redraw the whole surface either way.
     */
    private Rect dirtyRect = null;
    private String statusText = null;
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int panelBackgroundColor;
	private int panelEdgeColor;
	private int panelTextColor;
	/**
	 * Read from the activity's preferences in initResources(). handleTap() flips it and writes it
	 * back, so the choice survives restarts.
	 */
	private boolean panelVisible;
	private SharedPreferences preferences;
    private LocalBroadcastManager broadcastManager;
    private Game session;
	private NetPlayer[] players;

    /**
     * start() registers this receiver for both "game-changed" and "invite-changed", but it only
     * acts on "game-changed" intents whose id matches this session. An intent without an id extra
     * reads as -1.
     */
    private BroadcastReceiver gameChangedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("game-changed") && intent.getIntExtra("id", -1) == session.getGameId())
			{
				// Every player gets the refreshed state. A missing game leaves the session and
				// the players unchanged.
				Game stored = AppState.store.getGame(session.getGameId());
				if (stored != null)
					session = stored;
                if (stored != null && players != null)
                {
                    for (NetPlayer player : players)
                    {
                        player.setState(session.getCurrentState());
                    }
                }
            }
		}
    };
    /**
     * Stays null until the first onSizeChanged, so getWindowRect() returns null before layout.
     */
    private Rect2 windowRect;
    /**
     * Doubles as the marker for initResources(): while it is null, none of the sounds, colours or
     * panel settings have been loaded.
     */
    private FileStatsPlayer statsPlayer = null;
    
    private Sequencer riffSound;
    private Sequencer swooshSound;
    private Sequencer slapSound;
    private Sequencer boingSound;
    private Sequencer harpSound;
    private Sequencer wawaSound;
    private Sequencer applauseSound;
    private Sequencer booSound;

	private Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap backgroundBitmap;

    /**
     * Only stores references here. Resources, players and the game are built later, on the first
     * onSizeChanged, once the view has a size.
     */
    public GamePanel(final Context context, NetGameActivity activity, Game session)
    {
        super(context);

		this.activity = activity;
		this.preferences = this.activity.getPreferences(Context.MODE_PRIVATE);
	    this.holder = getHolder();
		this.session = session;
	}
	
	/**
	 * Returns a rect with left and top at 0, so width() is the widest line's right edge and
	 * height() is the line count times lineSpace. For example, three lines with a lineSpace of 20
	 * give a height of 60. An empty string still splits into one line, so it measures one line
	 * high.
	 */
	private Rect measureText(String text, Paint textPaint)
	{
		Rect bounds = new Rect();
		Rect lineBounds = new Rect();
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		
		// Uses the same line spacing as drawMultilineText(), so the measured box matches the
		// height of the drawn text.
		int lineSpace = Math.abs(metrics.top) + Math.abs(metrics.bottom) + Math.abs(metrics.leading);
		String[] lines = text.split("\\n");
		for (String line : lines)
		{
			textPaint.getTextBounds(line, 0, line.length(), lineBounds);
			bounds.bottom += lineSpace;
			bounds.right = Math.max(bounds.right, lineBounds.right);
		}
		
		return bounds;
	}
	
	/**
	 * Cancels the notification posted under this tag with the game id, so an alert for the game
	 * being opened goes away.
	 */
	private void cancelNotification(int gameID)
	{
        NotificationManager notificationManager = (NotificationManager)getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("MinhatoPro-Game", gameID);
	}

	/**
	 * Writes the static paddings through an instance method, which changes them for every panel.
	 */
	private void setPaddingAndTextSize(int padLR, int padTB, float textSize)
	{
		horizontalPadding = padLR;
		verticalPadding = padTB;
		this.textPaint.setTextSize(textSize);
	}

	/**
	 * Draws one of two forms and records its bounds in toggleRect, which handleTap() uses for hit
	 * testing. Shown, it is a filled, outlined box holding statusText. Hidden, it is a small tab
	 * with an arrow on the screen edge.
	 */
	private void drawPanel(Canvas canvas)
	{
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();

		int height = getHeight();
		int width = getWidth();

        if(this.panelVisible)
        {
            Point pt;
            // run() only calls this when statusText is not null, so the split and measure calls
            // always get text.
            Rect temp = measureText(this.statusText, textPaint);
            if (game.isDeckOnRight())
            {
                // With the deck on the right, the panel sits at the left edge, centred vertically.
                // Otherwise it sits at the right edge.
                pt = new Point(GamePanel.horizontalPadding, getHeight() / 2 - temp.height() / 2);
                this.toggleRect = new Rect(
                        pt.x - horizontalPadding, pt.y - verticalPadding,
                        pt.x + temp.width() + horizontalPadding, pt.y + temp.height() + verticalPadding);
            } else
            {
                // The box's right edge ends up horizontalPadding from the screen edge. With width
                // 1000, text width 200 and padding 16: pt.x = 1000 - 232 = 768, and the rect spans
                // 752 to 984.
                pt = new Point(
                        width - (temp.width() + GamePanel.horizontalPadding * 2), (height - temp.height()) / 2);
                this.toggleRect = new Rect(
                        pt.x - horizontalPadding, pt.y - verticalPadding,
                        pt.x + temp.width() + horizontalPadding, pt.y + temp.height() + verticalPadding);
            }

            // pt held the top of the text block; adding the ascent turns it into the first line's
            // baseline, which drawText expects.
            pt.y += Math.abs(metrics.ascent);

			textPaint.setStyle(Paint.Style.FILL);
			this.textPaint.setColor(panelBackgroundColor);
			canvas.drawRect(this.toggleRect, this.textPaint);
			textPaint.setStyle(Paint.Style.STROKE);
			this.textPaint.setColor(panelEdgeColor);
			// The outline is drawn 2 px inside the fill. The inset stays in toggleRect, so the tap
			// area is 2 px smaller on each side than the filled box.
			this.toggleRect.inset(2, 2);
			canvas.drawRect(this.toggleRect, this.textPaint);

            this.textPaint.setColor(panelTextColor);
            textPaint.setStyle(Paint.Style.FILL);
			drawMultilineText(canvas, pt, this.textPaint);
		}
		else
		{
			// top is negative and bottom positive, so this is the font's full line height. The tab
			// spans twice that vertically around the centre line.
			int size = (metrics.top - metrics.bottom) * -1;

			if (game.isDeckOnRight())
			{
				this.toggleRect = new Rect(2, height / 2 - size, size, height / 2 + size);
			}
			else
			{
				this.toggleRect = new Rect(width - size, height / 2 - size, width, height / 2 + size);
			}

			textPaint.setStyle(Paint.Style.FILL);
			this.textPaint.setColor(panelBackgroundColor);
			canvas.drawRect(this.toggleRect, this.textPaint);
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeWidth(2);
			this.textPaint.setColor(panelEdgeColor);

			if (game.isDeckOnRight())
			{
				// Both lines meet at the tab's right middle, drawing a ">" that points into the
				// screen from the left edge. The branch below mirrors it as "<" on the right edge.
				canvas.drawLine(
					this.toggleRect.left + 2, this.toggleRect.top + 4,
					this.toggleRect.right - 2, this.toggleRect.exactCenterY(), this.textPaint);
				canvas.drawLine(
					this.toggleRect.left + 2, this.toggleRect.bottom - 4,
					this.toggleRect.right - 2, this.toggleRect.exactCenterY(), this.textPaint);
			}
			else
			{
				canvas.drawLine(
					this.toggleRect.right - 2, this.toggleRect.top + 4,
					this.toggleRect.left + 2, this.toggleRect.exactCenterY(), this.textPaint);
				canvas.drawLine(
					this.toggleRect.right - 2, this.toggleRect.bottom - 4,
					this.toggleRect.left + 2, this.toggleRect.exactCenterY(), this.textPaint);
			}

			// Puts the stroke width back to 0 (hairline) so later STROKE drawing with this shared
			// paint is not 2 px wide.
			textPaint.setStrokeWidth(0);
			// Grows only the stored hit area, by 16 px on each side, after drawing, so the small
			// tab is easier to tap without being drawn larger.
			this.toggleRect.inset(-16, -16);
        }
	}

	/**
	 * Always draws this.statusText, not a parameter. origin is the first line's baseline, and each
	 * next line moves down by the same lineSpace measureText() uses.
	 */
	private void drawMultilineText(Canvas canvas, Point origin, Paint textPaint)
	{
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		int lineSpace = Math.abs(metrics.top) + Math.abs(metrics.bottom) + Math.abs(metrics.leading);
		String[] lines = this.statusText.split("\\n");
		Point pt = new Point(origin);

		for (String line : lines)
		{
			canvas.drawText(line, pt.x, pt.y, textPaint);
			pt.y += lineSpace;
		}
	}

	/**
	 * Scales padding to the long side of the view, at least 8 px: 1920x1080 gives 24 and a 480 px
	 * long side gives 6, raised to 8. Text is 12 dp rounded: density 2.0 gives 24.5, which becomes
	 * 24.
	 */
	private void updateLayout()
	{
		float screenWidth = getWidth();
		float screenHeight = getHeight();

		float longSide = screenWidth > screenHeight ? screenWidth : screenHeight;
		float density = getContext().getResources().getDisplayMetrics().density;
        int pad = (int)(longSide / 80.f);
		setPaddingAndTextSize(Math.max(8, pad), Math.max(8, pad), (int) (density * 12f + 0.5f));

		// Dropping the cached background makes getBackgroundBitmap() rescale it to the current
		// view size on its next call.
		if (this.backgroundBitmap != null)
		{
			this.backgroundBitmap.recycle();
			this.backgroundBitmap = null;
		}

		initResources();
	}

	/**
	 * Decodes and scales the background once to the current view size, then reuses it until
	 * updateLayout() recycles it.
	 */
	private Bitmap getBackgroundBitmap()
	{
		if (this.backgroundBitmap == null)
		{
			Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.minhato_bg);
			this.backgroundBitmap = Bitmap.createScaledBitmap(source, getWidth(), getHeight(), true);
		}

		return this.backgroundBitmap;
	}

    private boolean hasMessage()
    {
        return this.message != null;
    }

    /**
     * Runs its body only while statsPlayer is null, so resources load once, whether updateLayout()
     * or isSoundEnabled() reaches it first.
     */
    private void initResources()
	{
		if (this.statsPlayer == null)
		{
			this.statsPlayer = new FileStatsPlayer(this);
			this.statsPlayer.setSoundEnabled(AppState.preferences.getBoolean("SoundEnabled", true));
			this.panelVisible = preferences.getBoolean("GamePanelVisible", false);

			Context context = getContext();
			this.riffSound = new SoundEffect(context, R.raw.asian_riff, false);
			this.swooshSound = new SoundEffect(context, R.raw.swoosh, false);
			this.slapSound = new SoundEffect(context, R.raw.slap, true);
			this.boingSound = new SoundEffect(context, R.raw.boing, false);
			this.harpSound = new SoundEffect(context, R.raw.harp, false);
			this.wawaSound = new SoundEffect(context, R.raw.wawa, false);
			this.applauseSound = new SoundEffect(context, R.raw.applause, false);
			this.booSound = new SoundEffect(context, R.raw.boo, false);

			// Static call, so the DefaultImage set here applies to every Piece, not just this
			// panel.
			Piece.setCamera(defaultImage);

			titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
			titlePaint.setColor(getResources().getColor(R.color.TITLE_COLOR));

			boxPaint.setColor(getResources().getColor(R.color.BOX_COLOR));

			backgroundPaint.setColor(getResources().getColor(R.color.background));

			textPaint.setTypeface(Typeface.DEFAULT_BOLD);

			int buttonColor = getResources().getColor(R.color.BTN_COLOR);
			int buttonTextColor = getResources().getColor(R.color.BTN_TEXT_COLOR);
			int buttonEdgeColor = getResources().getColor(R.color.BTN_EDGE_COLOR);
			int boxColor = getResources().getColor(R.color.BOX_COLOR);
			int boxEdgeColor = getResources().getColor(R.color.BOX_EDGE_COLOR);

			panelBackgroundColor = this.getResources().getColor(R.color.PANEL_BACKGROUND_COLOR);
			panelEdgeColor = this.getResources().getColor(R.color.PANEL_EDGE_COLOR);
			panelTextColor = this.getResources().getColor(R.color.PANEL_TEXT_COLOR);
		}
	}

	/**
	 * Builds the players by seat index, creates the game and hands it the stats player and sounds
	 * made in initResources(). It restores saved state only when the session has a current state.
	 * ready is set last, so the render thread never sees a half-built game.
	 */
	private void startGame()
	{
		players = new NetPlayer[session.getPlayerCount()];
		for (int i = 0; i < session.getPlayerCount(); i++)
		{
			players[i] = new NetPlayer(activity, session.getPlayerId(i), session.getGameId(), i);
		}

		game = new MinhatoGame(session.isTeam(), players);
		game.setGame(statsPlayer);
        game.setTickRate(10);
        game.setSounds(riffSound, swooshSound, slapSound, boingSound, harpSound, wawaSound, applauseSound, booSound);
        // With no stored preference, the deck goes on the right.
        game.setDeckOnRight(AppState.preferences.getBoolean(activity.getString(R.string.deck_on_right_key), true));

		if (session.getCurrentState() != null)
		{
			game.restoreState(session.getPriorState(), session.getCurrentState());
		}

		game.layoutPiles();
		repaint();
		ready = true;
	}

	/**
	 * Marks the whole view for redraw, replacing any smaller area markDirty() had built. The
	 * render thread picks it up on its next pass.
	 */
	@Override
	public void repaint()
	{
		this.dirtyRect = new Rect(getLeft(), getTop(), getRight(), getBottom());
	}

	/**
	 * The press reaches the game first, unless a message is up. Then the tap is checked against
	 * toggleRect from the last drawn frame, so one tap on the tab can reach both the game and the
	 * panel toggle.
	 */
	public void handleTap(int x, int y)
	{
		if (!hasMessage())
			game.handlePress(x, y);

		// If the touch happens on the toggle rectangle, update the flag
		if (this.toggleRect != null && this.toggleRect.contains(x, y))
		{
			// XOR with true flips the flag.
			this.panelVisible ^= true;

			if (this.preferences != null)
				this.preferences.edit().putBoolean("GamePanelVisible", this.panelVisible).commit();
		}

		repaint();
	}

	/**
	 * Grows the pending area to cover rect. Starting from null, it copies rect into a new Rect.
	 */
	@Override
	public void markDirty(Rect2 rect)
    {
        if (dirtyRect == null)
        {
            dirtyRect = new Rect(rect.left, rect.top, rect.right, rect.bottom);
        }
        else
        {
            dirtyRect.union(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    public void addFormation(Formation formation)
    {
        // Formations are passed on to the activity to show as a popup; the panel draws nothing for
        // them.
        activity.showPopup(formation);
    }

    /**
     * Draws nothing unless dealing is true. Then it draws a 4 px edge and, when chat messages are
     * unread, a round count badge at the rect's top-left corner. rect is changed while drawing but
     * left as it was passed in.
     */
    @Override
    public void renderFrame(Renderer canvas, Settings options, Rect2 rect, boolean dealing)
    {
        // The outline is drawn 4 times, each inset 1 px, to give a thick edge. The -4 inset
        // puts the caller's rect back.
        if (dealing)
        {
            textPaint.setStyle(Paint.Style.STROKE);
            textPaint.setColor(panelEdgeColor);

            for (int j = 0; j < 4; j++)
            {
                ((CanvasRenderer)canvas).drawRect(new Rect(rect.left, rect.top, rect.right, rect.bottom), textPaint);
                rect.inset(1, 1);
            }

            rect.inset(-4, -4);

            // Badge with the unread chat message count, drawn only when at least one is unread.
            int unreadMessages = AppState.store.getUnreadCount(activity.getGameId());
            if (unreadMessages > 0)
            {
                String countText = Integer.toString(unreadMessages);
                Rect countBounds = measureText(countText, textPaint);
                // Example: rect at (100,50), paddings 16 and 10, count text 10x20. bounds is
                // (84,40)-(110,70), so the circle has centre (97,55) and radius 15, using integer
                // division of the height.
                Rect bounds = new Rect(
                        rect.left - horizontalPadding, rect.top - verticalPadding,
                        rect.left + countBounds.width(), rect.top + countBounds.height());
                CanvasRenderer renderer = (CanvasRenderer)canvas;

                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(panelEdgeColor);
                renderer.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.height() / 2, textPaint);

                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setColor(panelBackgroundColor);
                bounds.inset(2, 2);
                renderer.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), bounds.height() / 2, textPaint);

                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(panelBackgroundColor);
                // x centres the text on the badge. The baseline is set verticalPadding/2 below the
                // centre, as a fixed offset rather than from font metrics.
                renderer.drawText(countText, bounds.exactCenterX() - countBounds.width() / 2, bounds.exactCenterY() + verticalPadding / 2, textPaint);
            }
        }
    }

    /**
     * Opens the chat screen for the activity's game id; settings is not used.
     */
    @Override
    public void onAvatarClicked(Settings settings)
    {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("gameID", activity.getGameId());
        activity.startActivity(intent);
    }

    /**
     * Starts the render thread and registers the receiver; stop() undoes both. When the game
     * already exists, as on a resume, state comes from the session passed in. On the first start
     * the game is still null, and startGame() later restores it from the field.
     */
    public void start(Game session)
	{
		running = true;
		thread = new Thread(this);
		thread.start();

		if (game != null)
		{
			game.setDeckOnRight(AppState.preferences.getBoolean(activity.getString(R.string.deck_on_right_key), true));
			game.restoreState(session.getPriorState(), session.getCurrentState());
		}

		repaint();

		if (this.statsPlayer != null)
		{
			this.statsPlayer.setSoundEnabled(AppState.preferences.getBoolean("SoundEnabled", true));
		}

		// Opening the game clears its pending notification.
		cancelNotification(session.getGameId());

		broadcastManager = LocalBroadcastManager.getInstance(activity);
		IntentFilter filter = new IntentFilter("game-changed");
		filter.addAction("invite-changed");
		broadcastManager.registerReceiver(gameChangedReceiver, filter);
	}

	@Override
	public void setStatusText(String text)
	{
		this.statusText = text;
	}

	@Override
	public void startDialog(String title, int localIndex, String[] scoreLines, PlayerHand[] hands)
	{
		activity.showResultDialog(title, localIndex, scoreLines, hands);
	}

	@Override
	public void showToast(String text, boolean longTime)
    {
        activity.showToast("", text, longTime);
    }

	@Override
	public void setScoreTitle(boolean partnered, int[] scores)
    {
	    StringBuilder sb = new StringBuilder();
	    // With partnered, only the first two entries are joined. Otherwise all of them are joined, so
	    // {3, 7, 9} gives "3-7-9" before the subtitle.
	    final int max = partnered ? 2 : scores.length;
	    for (int i = 0; i < max; i++)
        {
            sb.append(scores[i]).append(i < max - 1 ? "-" : "");
        }
        // For example, {3, 7, 9} becomes "3-7-9 - " followed by the game's subtitle.
        activity.setGameTitle(sb.toString() + " - " + game.getSubtitle());
    }

	/**
	 * Always repaints, even when a message blocks the drag from reaching the game.
	 */
	public void handleDrag(int x, int y)
	{
        if (!hasMessage())
			game.handleDrag(x, y);

		repaint();
	}

	/**
	 * Any ringer mode other than normal, silent or vibrate, counts as muted.
	 */
	@Override
	public boolean isRingerMuted()
	{
		return ((AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE)).getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
	}

	/**
	 * Unlike tap and drag, this does not call repaint(); any redraw comes from the game's
	 * markDirty calls or a later repaint.
	 */
	public void handleRelease(int x, int y)
	{
        if (!hasMessage())
			game.handleRelease(x, y);
	}
	
	/**
	 * Loads resources on demand, so this works even before the view has been sized.
	 */
	public boolean isSoundEnabled()
	{
		if (statsPlayer == null)
		{
			initResources();
		}
		
		return statsPlayer.isSoundEnabled();
	}
	
	/**
	 * Mutes sound, then clears running and waits at most 100 ms for the loop to leave. The
	 * receiver is unregistered only if start() set broadcastManager.
	 */
	public void stop()
	{
		if (statsPlayer != null)
		{
			statsPlayer.setSoundEnabled(false);
		}
		
		running = false;
		try
		{
			if (thread != null)
			{
				thread.join(100);
			}
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		thread = null;
		
		if (broadcastManager != null)
		{
			broadcastManager.unregisterReceiver(gameChangedReceiver);
		}
	}

	public void showHint()
	{
		game.showHint();
	}

	/**
	 * Needs statsPlayer, so it must follow initResources(). The new setting is saved to the app
	 * preferences before it is applied.
	 */
	public void toggleSound()
	{
		boolean enabled = !statsPlayer.isSoundEnabled();
		AppState.preferences.edit().putBoolean("SoundEnabled", enabled).commit();

		statsPlayer.setSoundEnabled(enabled);
	}

	public GameView getGame()
	{
		return this.game;
	}

	@Override
	public File getStatsFile()
	{
		// Resolves the file inside the app's private files directory.
		return getContext().getFileStreamPath("GameStats.dat");
	}

	@Override
	public Rect2 getWindowRect()
	{
		return windowRect;
	}

	/**
	 * windowRect is updated in place, so code holding the same reference sees the new size. Only
	 * the first sizing builds the game: updateLayout() loads the resources, CardDeck gets the
	 * screen size, and startGame() comes after both.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		if (windowRect == null)
		{
			windowRect = new Rect2(0, 0, w, h);
		}
		else
		{
			windowRect.right = w;
			windowRect.bottom = h;
		}

		if (game == null)
		{
			updateLayout();
			CardDeck.setScreenWidth(w);
			CardDeck.setScreenHeight(h);
			startGame();
		}
	}

	/**
	 * Render loop: each pass ticks the game unless a message is up, redraws the whole surface if
	 * anything is dirty, then sleeps.
	 */
	@Override
	public void run()
	{
		while (running)
		{
            if(ready)
            {
                if(!hasMessage())
                    game.tick();

                if (this.dirtyRect != null)
                {
                    if (!holder.getSurface().isValid())
                    {
                        continue;
                    }
                    Canvas canvas = holder.lockCanvas();
                    if (canvas != null)
                    {
                        // Cleared before the frame is drawn, so later repaint() or markDirty()
                        // calls, even those made while it is drawn, start a fresh dirty area.
                        this.dirtyRect = null;
                        Rect rect = new Rect(getLeft(), getTop(), getRight(), getBottom());
                        CanvasRenderer renderer = new CanvasRenderer(canvas, rect);

                        // The background bitmap is drawn with the background paint while the
                        // status reads "Dealing...", and with the box paint otherwise. The canvas
                        // is then filled with the background colour before the table is drawn.
                        if ("Dealing...".equals(this.statusText))
                        {
                            canvas.drawBitmap(getBackgroundBitmap(), 0.f, 0.f, backgroundPaint);
                        } else
                        {
                            canvas.drawBitmap(getBackgroundBitmap(), 0.f, 0.f, boxPaint);
                        }

                        canvas.drawColor(backgroundPaint.getColor());

                        game.drawTable(renderer);

                        // The status panel only shows while no won pile is spread and no message
                        // is up.
                        if (!game.isPileSpread() && !hasMessage())
                        {
                            if (statusText != null)
                            {
                                drawPanel(canvas);
                            }
                        }

                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            }

            try
			{
				int rest = 10;
				// getLastTouchTime() is compared against currentTimeMillis(), so it is in
				// milliseconds. The loop sleeps 10 ms normally and 100 ms when the last touch is
				// over 100 s old.
				if(this.game != null && this.game.getLastTouchTime() < System.currentTimeMillis() - 100000)
				{
					// Throttle down once the game's time is more than 100 seconds old
					rest = 100;
				}

                Thread.sleep(rest);
            }
			catch (InterruptedException ignored)
            {
            }
		}
	}
}
