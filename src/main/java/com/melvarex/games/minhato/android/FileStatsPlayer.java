package com.melvarex.games.minhato.android;

import android.util.Log;

import com.melvarex.games.api.Game;
import com.melvarex.games.api.Renderer;
import com.melvarex.games.api.Settings;
import com.melvarex.games.api.WindowHost;
import com.melvarex.games.minhato.PlayerHand;
import com.melvarex.games.movement.Formation;
import com.melvarex.games.movement.Rect2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Game implementation that keeps statistics in the host's stats file and passes drawing, settings,
 * dialog and title calls straight to the host.
 */
public class FileStatsPlayer implements Game
{
	private WindowHost host = null;
	private File statsFile = null;
	private boolean enabled = true; 
	/**
	 * A portable date parser/formatter for reading/writing dates.
	 */
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE', 'dd' 'MMM' 'yyyy' 'HH:mm:ss' 'Z", Locale.US);

	/**
	 * Keeps the game statistics in the host's stats file.
	 * @param host	the window host, may be null
	 */
	public FileStatsPlayer(WindowHost host)
	{
		this.host = host;
		// With a null host the stats file stays null, and every method that forwards to host needs
		// a non-null host.
		if (host != null)
			statsFile = host.getStatsFile();
	}

	@Override
	public GameInfo loadStats()
	{
		// Returned even when the file can't be read, so callers get a freshly constructed GameInfo
		// instead of an exception.
		GameInfo stats = new GameInfo();
		try (au.com.bytecode.opencsv.CSVReader reader = new au.com.bytecode.opencsv.CSVReader(new FileReader(getStatsFile())))
		{
			// Only rows with exactly 17 fields are read, and the loop stops at the first row that
			// differs. Each row overwrites the last, so the final matching row wins. Field indexes
			// must stay in step with the array order in saveStats.
			for (String[] csvLine = reader.readNext(); null != csvLine && csvLine.length == 17; csvLine = reader.readNext())
			{
				// read everything into the stats object
				stats.minLevel = Integer.parseInt(csvLine[0]);
				stats.fontSize = Integer.parseInt(csvLine[1]);
				stats.maxLevel = Integer.parseInt(csvLine[2]);
				stats.tooltip = csvLine[3];
				stats.spacing = Integer.parseInt(csvLine[4]);
				stats.iconPath = csvLine[5];
				stats.rows = Integer.parseInt(csvLine[6]);
				stats.soundPath = csvLine[7];
				stats.subtitle = csvLine[8];
				stats.startValue = Integer.parseInt(csvLine[9]);
				stats.title = csvLine[10];
				stats.columns = Integer.parseInt(csvLine[11]);
				stats.caption = csvLine[12];
				stats.endValue = Integer.parseInt(csvLine[13]);
				stats.stepCount = Integer.parseInt(csvLine[14]);
				stats.helpText = csvLine[15];
				stats.footer = csvLine[16];
			}
		}
		catch (FileNotFoundException ex)
		{
			Log.w("AndroidSupport", "Error Loading Stats: " + ex.getMessage());
		}
		catch (IOException ex)
		{
			Log.w("AndroidSupport", "Error Loading Stats: " + ex.getMessage());
		}
		return stats;
	}

	@Override
	public void saveStats(GameInfo stats)
	{
		try
		{
			// FileWriter truncates the file, so each save replaces the whole file with one
			// 17-field row.
			au.com.bytecode.opencsv.CSVWriter out = new au.com.bytecode.opencsv.CSVWriter(new FileWriter(getStatsFile()));
			// This order must match the indexes read in loadStats, or fields load into the wrong
			// members on the next read.
			out.writeNext(new String[] {
				Integer.toString(stats.minLevel),
				Integer.toString(stats.fontSize),
				Integer.toString(stats.maxLevel),
				stats.tooltip,
				Integer.toString(stats.spacing),
				stats.iconPath,
				Integer.toString(stats.rows),
				stats.soundPath,
				stats.subtitle,
				Integer.toString(stats.startValue),
				stats.title,
				Integer.toString(stats.columns),
				stats.caption,
				Integer.toString(stats.endValue),
				Integer.toString(stats.stepCount),
				stats.helpText,
				stats.footer
			});
			out.close();
		}
		catch (IOException ex)
		{
			// getMessage() can be null, so the class name is logged instead.
			Log.w("AndroidSupport", "Error Saving Stats: " + (ex.getMessage()==null ? ex.getClass().getName() : ex.getMessage()));
			showMessage("A file error occurred while updating stats");
		}
	}

	public File getStatsFile()
	{
		return statsFile;
	}

	@Override
	public void addEntities(int levelSelected, PlayerHand... players)
	{
		int[] points = new int[players.length];
		int index = 0;
		for (PlayerHand p : players)
		{
			points[index] = p.getOtherMeldPoints();
			index++;
		}
		int[] scores = new int[players.length];
		for (PlayerHand p : players)
		{
			int score = p.getOtherMeldPoints();
			for (int i = 1; i < points.length; i++)
			{
				score -= points[i];
			}
			scores[0] = p.getScore() + score;
		}
	}

	@Override
	public void markDirty(Rect2 gameRect)
	{
		host.markDirty(gameRect);
	}

	@Override
	public void addFormation(Formation bonus)
	{
		host.addFormation(bonus);
	}

	@Override
	public void renderFrame(Renderer g, Settings settings, Rect2 clip, boolean includeControls)
	{
		host.renderFrame(g, settings, clip, includeControls);
	}

	@Override
	public void selectPlayer(Settings s)
	{
		host.onAvatarClicked(s);
	}

	@Override
	public void startDialog(String text, int id, String[] labels,
			PlayerHand[] hands)
	{
		host.startDialog(text, id, labels, hands);
	}

	@Override
	public void setSoundEnabled(boolean soundEnabled)
	{
		enabled = soundEnabled;
	}

	@Override
	public void showScores(boolean partnered, PlayerHand...hands)
	{
		StringBuilder sb = new StringBuilder();
		int[] score = new int[hands.length];
		// When partnered is true only the first two hands are listed, so hands must then hold at
		// least two entries.
		for (int i = 0; i < (partnered ? 2 : hands.length); i++)
		{
			int other = hands[i].getOtherMeldPoints();
			score[i] = hands[i].getScore() + other;
			sb.append(hands[i].getName()).append(": ").append(String.valueOf(score[i])).append("\n");
			String names = hands[i].getMeldNames();
			if (names.length() > 0)
			{
				// Meld names longer than 30 characters are cut to 27 plus "...", so each line
				// stays at 30 characters; a 40-character list shows its first 27.
				sb.append((names.length() > 30) ? names.substring(0, 27) + "...\n" : names + "\n");
			}
		}
		showMessage(sb.toString());
		// When partnered is true only score[0] and score[1] are filled, and the remaining entries
		// stay 0.
		host.setScoreTitle(partnered, score);
	}

	@Override
	public Rect2 getBounds()
	{
		return host.getWindowRect();
	}

	@Override
	public void restart()
	{
	}

	@Override
	public void showMessage(String s)
	{
		host.setStatusText(s);
	}

	@Override
	public void showToast(String text)
	{
		host.showToast(text, false);
	}

	@Override
	public void log(String message)
	{
		Log.v("AndroidSupport", message);
	}

	@Override
	public boolean shouldPlaySound()
	{
		// False while the ringer is muted. Otherwise the result follows enabled, which
		// setSoundEnabled writes.
		if (host != null && host.isRingerMuted())
			return false;
		return enabled;
	}

	@Override
	public boolean isSoundEnabled()
	{
		return enabled;
	}

	@Override
	public void repaint()
	{
		host.repaint();
	}

	@Override
	public void nextTurn()
	{
	}
}
