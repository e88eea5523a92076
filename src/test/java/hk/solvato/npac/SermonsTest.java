/*
 * Robolectric tests of the sermons screen: filtering by category, which buttons each row shows and
 * with which drawable, YouTube and video playback, playing and pausing audio, downloading a file,
 * opening a sermon's hymn text and sharing a sermon. Expected values are read from the server
 * through sermon, so the tests follow whatever data it holds. Audio playback leaves a player in
 * the static Globalvar.mediaPlayer, which releasePlayer frees after every test while also setting
 * Globalvar.currentAudioIndex back to -1, so no test starts with another test's playback.
 */
package hk.solvato.npac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import hk.solvato.npac.Sermons.HymnsDetailsActivity;
import hk.solvato.npac.Sermons.SermonsActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SermonsTest extends AppTest {

	@After
	public void releasePlayer() {
		// Releasing before clearing the field frees the player; the next test then finds null, as
		// on a fresh start.
		if (Globalvar.mediaPlayer != null) {
			Globalvar.mediaPlayer.release();
			Globalvar.mediaPlayer = null;
		}
		Globalvar.currentAudioIndex = -1;
	}

	private static JSONObject sermon(String cat, int i) throws Exception {
		// Entry i of the sermon list as the server returns it for category cat; an empty cat is
		// what the screen is expected to send on first load.
		return AppStartTest.post("api/sermons_list.php", "sermons_cat=" + cat).getJSONArray("data").getJSONObject(i);
	}

	private <T extends View> T button(SermonsActivity screen, int row, int id) {
		// getChildAt counts only the rows the list has laid out, so row must be one that is on
		// screen.
		return rows(screen, R.id.listView_video).getChildAt(row).findViewById(id);
	}

	/** The drawable, with its word, that the row's button shows. */
	private int word(SermonsActivity screen, int row, int id) {
		// Resource id that the button's ImageView drawable was created from, for comparison with
		// R.drawable values.
		return shadowOf(((ImageView) button(screen, row, id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void categoryFiltersTheSermonList() throws Exception {
		SermonsActivity screen = start(SermonsActivity.class);
		ListView list = rows(screen, R.id.listView_video);
		assertEquals("", server.lastParams("sermons_list").get("sermons_cat").get(0));
		Spinner spinner = screen.findViewById(R.id.spinner_category);
		assertEquals(app.getString(R.string.sermons_cat_show_all), spinner.getItemAtPosition(0));
		// Position 0 is the show-all entry; selecting position 2 is expected to send category 2
		// and leave a single sermon in the list.
		spinner.setSelection(2);
		// The list reloads after the selection, so its count is awaited rather than asserted at
		// once.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("2", server.lastParams("sermons_list").get("sermons_cat").get(0));
		TextView title = button(screen, 0, R.id.tv_list_title);
		assertEquals(sermon("2", 0).getString("title"), title.getText().toString());
	}

	@Test
	public void rowShowsOnlyTheButtonsOfTheMediaItHasEachWithItsWord() {
		SermonsActivity screen = start(SermonsActivity.class);
		// Each pair is a button id and the drawable it should show on row 0.
		int[][] words = {{R.id.btnYoutube, R.drawable.icon_youtube}, {R.id.btnMedia1, R.drawable.icon_video},
				{R.id.btnMedia2, R.drawable.icon_video}, {R.id.btnAudio, R.drawable.icon_audio}, {R.id.btnHymns, R.drawable.icon_hymns}};
		for (int[] w : words) {
			assertEquals(w[1], word(screen, 0, w[0]));
		}
		// Row 0 is expected to show these buttons and row 1 to hide them as INVISIBLE, not GONE;
		// btnMedia1 is checked only for its drawable.
		for (int id : new int[] {R.id.btnYoutube, R.id.btnMedia2, R.id.btnAudio, R.id.btnHymns}) {
			assertEquals(View.VISIBLE, button(screen, 0, id).getVisibility());
			assertEquals(View.INVISIBLE, button(screen, 1, id).getVisibility());
		}
	}

	@Test
	public void youtubeButtonShowsTheYoutubePlayerAndVideoButtonTheMediaLink() throws Exception {
		SermonsActivity screen = start(SermonsActivity.class);
		button(screen, 0, R.id.btnYoutube).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.videoContainer).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.youtube_fragment_container).getVisibility());
		// Choosing the video afterwards should swap the YouTube container for the VideoView, whose
		// path is the first sermon's media_link.
		button(screen, 0, R.id.btnMedia2).performClick();
		VideoView video = screen.findViewById(R.id.surface_view);
		assertEquals(View.VISIBLE, video.getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.youtube_fragment_container).getVisibility());
		assertEquals(sermon("", 0).getString("media_link"), shadowOf(video).getVideoPath());
	}

	@Test
	public void audioButtonPlaysAndASecondTapPauses() throws Exception {
		// Registering the audio URL with ShadowMediaPlayer gives the shadow player a 5000 ms
		// duration for that source, which the seek bar's maximum should then show.
		DataSource audio = DataSource.toDataSource(sermon("", 0).getString("audio_media_link"));
		ShadowMediaPlayer.addMediaInfo(audio, new ShadowMediaPlayer.MediaInfo(5000, 0));
		SermonsActivity screen = start(SermonsActivity.class);
		button(screen, 0, R.id.btnAudio).performClick();
		// Playback starts asynchronously, so the test waits for Globalvar.mediaPlayer to exist and
		// be playing.
		waitFor(() -> Globalvar.mediaPlayer != null && Globalvar.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.audioContainer).getVisibility());
		assertEquals(5000, ((SeekBar) screen.findViewById(R.id.seekBar_audio)).getMax());
		waitFor(() -> word(screen, 0, R.id.btnAudio) == R.drawable.icon_audio_pause);
		button(screen, 0, R.id.btnAudio).performClick();
		// The second tap should pause the player at once, while the button's drawable changes
		// later and is awaited before the audio bar is checked.
		assertFalse(Globalvar.mediaPlayer.isPlaying());
		waitFor(() -> word(screen, 0, R.id.btnAudio) == R.drawable.icon_audio);
		assertEquals(View.GONE, screen.findViewById(R.id.audioContainer).getVisibility());
	}

	@Test
	public void downloadSaysWhetherTheFileCame() throws Exception {
		File file = File.createTempFile("media", null);
		// The same target file serves both calls: downloadFile should return true for a file the
		// server has and false for one it lacks.
		assertTrue(FileDownloader.downloadFile(Globalvar.SERVER + "files/sermon.wav", file));
		assertFalse(FileDownloader.downloadFile(Globalvar.SERVER + "files/none.wav", file));
	}

	@Test
	public void hymnsButtonOpensTheSermonsHymnText() throws Exception {
		button(start(SermonsActivity.class), 0, R.id.btnHymns).performClick();
		Intent next = nextStarted();
		// The hymns button should start HymnsDetailsActivity; that intent is then used to start
		// the screen itself.
		assertEquals(HymnsDetailsActivity.class.getName(), next.getComponent().getClassName());
		TextView text = start(HymnsDetailsActivity.class, next).findViewById(R.id.textView_hymns);
		JSONObject sermon = sermon("", 0);
		// The hymn text should begin with the first sermon's title, a blank line and its
		// extra_text.
		assertTrue(text.getText().toString().startsWith(sermon.getString("title") + "\n\n" + sermon.getString("extra_text")));
	}

	@Test
	public void shareOffersTheSermonsPageThroughAChooser() throws Exception {
		// Row 1's share button; the chooser's EXTRA_INTENT should be a send intent whose text is
		// that sermon's content_url.
		button(start(SermonsActivity.class), 1, R.id.btnShare).performClick();
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(sermon("", 1).getString("content_url"), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
