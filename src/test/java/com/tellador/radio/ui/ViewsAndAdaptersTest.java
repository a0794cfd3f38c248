/*
 * Tests the custom views and the two playlist adapters on their own, using the Robolectric
 * application directly. The seek bar is drawn into a bitmap so that filled and empty pixels can be
 * read back; the square view is measured with a loose height limit. The adapter tests cover how
 * setPlaylists picks and returns the selected id. Radio lists fall back to the DEFAULT entry or
 * else the first one, while user lists have no fallback. They also check how selecting and
 * clicking update each item's selected flag.
 */
package com.tellador.radio.ui;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.tellador.model.AppIdentity;
import com.tellador.model.Playlist;
import com.tellador.radio.R;
import com.tellador.radio.ui.adapter.RadioPlaylistAdapter;
import com.tellador.radio.ui.adapter.UserPlaylistAdapter;
import com.tellador.radio.ui.view.SeekBar;
import com.tellador.radio.ui.view.SquareImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndAdaptersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Native graphics mode makes draw() render real pixels that can be read back from the bitmap.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void seekBarFillsItsPercentage() {
        SeekBar bar = new SeekBar(app);
        // The bar is exactly 200 by 10 pixels, so a fill of 40 percent ends near x = 80.
        bar.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY));
        bar.setPercentage(40);
        Bitmap bitmap = Bitmap.createBitmap(200, 10, Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(bitmap));
        // Pixel 78 is inside the filled part, drawn at alpha 0x80; pixel 82 is past the 80-pixel
        // mark and stays fully transparent.
        assertEquals(0x80, Color.alpha(bitmap.getPixel(78, 5)));
        assertEquals(0, bitmap.getPixel(82, 5));
    }

    @Test
    public void squareImageViewIsSquare() {
        SquareImageView view = new SquareImageView(app);
        // The width is exactly 120 and the height at most 300; the view uses the width as its
        // height too.
        view.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void radioAdapterSelection() {
        AppIdentity[] clicked = new AppIdentity[1];
        boolean[] selectedWhenTold = new boolean[1];
        // The listener records the clicked item and whether that item was already marked selected
        // when the listener ran.
        RadioPlaylistAdapter adapter = new RadioPlaylistAdapter(app, p -> {
            clicked[0] = p;
            selectedWhenTold[0] = p.selected;
        });
        AppIdentity hip = new AppIdentity(101, "Hip-Hop Radio"), def = new AppIdentity(102, "DEFAULT"),
                old = new AppIdentity(103, "Throwbacks");
        List<AppIdentity> list = Arrays.asList(hip, def, old);
        // setPlaylists returns the id it selected, which is the requested id when the list
        // contains it.
        assertEquals(103, adapter.setPlaylists(list, 103));
        // Id 7 is not in the list, so the entry named DEFAULT (102) is selected instead.
        assertEquals(102, adapter.setPlaylists(list, 7));
        assertEquals("[false, true, false]", flags(list));
        // With no DEFAULT entry, the first item (101) is chosen.
        assertEquals(101, adapter.setPlaylists(Arrays.asList(hip, old), 7));
        assertEquals("[true, false]", flags(Arrays.asList(hip, old)));
        // An empty list selects nothing and returns 0.
        assertEquals(0, adapter.setPlaylists(new ArrayList<>(), 101));

        adapter.setPlaylists(list, 101);
        // A different object with the same id and name clears every flag, because selection
        // matches by reference.
        adapter.selectPlaylist(new AppIdentity(101, "Hip-Hop Radio"));
        assertEquals("reference, not id", "[false, false, false]", flags(list));

        RadioPlaylistAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(app), 0);
        // Position 2 is old (103), which is not selected yet, so its check mark is hidden.
        adapter.bindViewHolder(holder, 2);
        assertEquals(View.INVISIBLE, holder.itemView.findViewById(R.id.item_playlist_check).getVisibility());
        holder.clickItem();
        // The click marks the item selected before the listener is called.
        assertTrue(clicked[0] == old && selectedWhenTold[0]);
        adapter.bindViewHolder(holder, 2);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.item_playlist_check).getVisibility());
    }

    @Test
    public void userAdapterSelectionHasNoFallback() {
        UserPlaylistAdapter adapter = new UserPlaylistAdapter(app, p -> { });
        List<Playlist> list = Arrays.asList(playlist(201), playlist(301));
        assertEquals(301, adapter.setPlaylists(list, 301));
        // An unknown id selects nothing and returns 0, unlike the radio adapter.
        assertEquals(0, adapter.setPlaylists(list, 101));
        assertEquals("[false, false]", flags(list));
        adapter.selectPlaylist(list.get(0));
        assertEquals("[true, false]", flags(list));
        // Passing null clears the selection.
        adapter.selectPlaylist(null);
        assertEquals("[false, false]", flags(list));
    }

    private static Playlist playlist(int id) {
        Playlist p = new Playlist();
        p.id = id;
        p.name = "P" + id;
        return p;
    }

    /**
     * Reads the selected flag from either item type, so both adapters' lists print as, for
     * example, "[false, true, false]".
     */
    private static String flags(List<?> list) {
        return list.stream().map(o -> o instanceof Playlist ? ((Playlist) o).selected : ((AppIdentity) o).selected)
                .collect(Collectors.toList()).toString();
    }
}
