/*
 * Drives the game-centre list end to end. Each test writes a JSON array into z_/tools.html under a
 * temporary folder and serves that folder with a local FileServer. It points the JVM's
 * http.proxyHost and http.proxyPort at that server, so the app's list and icon requests are
 * answered from those files. start waits until two rows are laid out. The tests then pull to
 * refresh, tap "More", delete the file, or move the proxy to a dead port. The proxy properties are
 * process-wide, so stop clears them.
 */
package com.solrebex.gamecenterdqdn.module;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solrebex.gamecenterdqdn.R;
import com.solrebex.gamecenterdqdn.Wait;
import com.solrebex.gamecenterdqdn.widgets.pull.PullToRefreshView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FileServer;

/** The game-centre list in HomeActivity, fed by the FileServer stand-in through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterFragmentTest {
    /**
     * The path /p/icon%20a.png matches the file "p/icon a.png" that start writes, once %20 is
     * decoded to a space.
     */
    private static final String PIC = "http://www.gamecenter.example/p/icon%20a.png";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private FileServer server;
    private File tools;
    private PullToRefreshView list;

    /**
     * version is inserted raw, so callers pass either a quoted string or the bare word null. Each
     * % in PIC is escaped to %25 because the entity percent-decodes fields once, which leaves PIC
     * itself as the stored URL.
     */
    private static String game(String id, String name, String version, int down, String size) {
        return "{\"id\":\"" + id + "\",\"S_Name\":\"" + name + "\",\"S_Version\":" + version
                + ",\"S_DownNum\":" + down + ",\"S_FileSize\":\"" + size + "\",\"S_Pic\":\"" + PIC.replace("%", "%25") + "\"}";
    }

    @Before
    public void start() throws Exception {
        File root = tmp.newFolder();
        tools = new File(root, "z_/tools.html");
        tools.getParentFile().mkdirs();
        new File(root, "p").mkdirs();
        // A 7x5 PNG; its width of 7 is asserted later to prove the row's bitmap came from this
        // file.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(root, "p/icon a.png"));
        // "Star%20Racer" decodes to "Star Racer". The second game has a null version, so its label
        // has no parentheses.
        write("[" + game("g1", "Star%20Racer", "\"1.2\"", 12, "3M") + "," + game("g2", "Chess", "null", 4, "1M") + "]");
        server = new FileServer(0, root);
        server.start();
        // The proxy port is read back from the server with getPort rather than fixed in advance.
        proxy(server.getPort());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        GameCenterFragment fragment = new GameCenterFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        // executePendingTransactions runs the commit at once, so fragment.getView() is not null on
        // the next line.
        activity.getSupportFragmentManager().executePendingTransactions();
        list = (PullToRefreshView) fragment.getView().findViewById(android.R.id.list);
        // Loading is asynchronous, so this polls until both rows have been laid out.
        Wait.until(() -> labels().size() == 2);
    }

    @After
    public void stop() throws Exception {
        server.close();
        // Clearing the properties stops the proxy from affecting later tests in the same JVM.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void showsGamesWithIcons() throws Exception {
        // A row's label is the name followed by the version in parentheses when a version is
        // present: "Star Racer(1.2)" but plain "Chess".
        assertEquals(List.of("Star Racer(1.2)", "Chess"), labels());
        assertEquals("downloaded 12  size 3M", ((TextView) row(0).findViewById(R.id.mFragmentHomeLocalDetailLabel)).getText().toString());
        // Each row's button is tagged with its game id.
        assertEquals("g1", row(0).findViewById(R.id.mFragmentHomeLocalBtn).getTag());
        assertEquals("g2", row(1).findViewById(R.id.mFragmentHomeLocalBtn).getTag());
        ImageView icon = (ImageView) row(0).findViewById(R.id.mFragmentHomeIconImg);
        // The icon arrives after the row does, so this waits for a bitmap before checking it.
        Wait.until(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(7, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void pullReplacesAndMoreAppends() throws Exception {
        // The new content is written before the pull, so the refresh reads it.
        write("[" + game("n1", "New", "\"2\"", 1, "1K") + "]");
        Wait.pull(list);
        assertEquals("Refreshing…", Wait.header(list));
        // A pull replaces the list, so the two earlier games are gone.
        Wait.until(() -> labels().equals(List.of("New(2)")));
        ListAdapter a = list.getAdapter(); // footer "More" is the last position
        // "More" fetches the same file again and appends its contents, so the single game now
        // appears twice.
        a.getView(a.getCount() - 1, null, list).performClick();
        Wait.until(() -> labels().equals(List.of("New(2)", "New(2)")));
    }

    @Test
    public void failedRefreshKeepsRowsAndEmptyBodyClears() throws Exception {
        // With tools.html missing, the refresh fails and the old rows stay.
        tools.delete();
        refreshAndWait();
        assertEquals(2, labels().size());
        // Binding port 0 and closing it at once yields a port where connections are refused.
        ServerSocket closed = new ServerSocket(0); // a port nobody listens on
        closed.close();
        proxy(closed.getLocalPort());
        refreshAndWait();
        assertEquals(2, labels().size());
        proxy(server.getPort());
        // An empty body is treated as an empty list and clears the rows.
        write("");
        refreshAndWait();
        assertEquals(0, labels().size());
    }

    private void refreshAndWait() throws Exception {
        Wait.pull(list);
        assertEquals("Refreshing…", Wait.header(list));
        Wait.forRefresh(list);
    }

    /**
     * Counts only children that contain a label view, skipping the header and footer. Because i--
     * decrements after the compare, i=1 skips the first game row (1≠0, i becomes 0) and returns
     * the second.
     */
    private View row(int i) {
        for (int c = 0; c < list.getChildCount(); c++) {
            View v = list.getChildAt(c);
            if (v.findViewById(R.id.mFragmentHomeLocalLabel) != null && i-- == 0) return v;
        }
        throw new AssertionError("no row");
    }

    /**
     * ListView only creates child views during layout, so this measures and lays the list out at
     * 480x1600 first. Rows that would fall below 1600 pixels are not counted.
     */
    private List<String> labels() {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        List<String> out = new ArrayList<>();
        for (int c = 0; c < list.getChildCount(); c++) {
            View v = list.getChildAt(c).findViewById(R.id.mFragmentHomeLocalLabel);
            if (v != null) out.add(((TextView) v).getText().toString());
        }
        return out;
    }

    private void write(String s) throws Exception {
        Files.writeString(tools.toPath(), s);
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }
}
