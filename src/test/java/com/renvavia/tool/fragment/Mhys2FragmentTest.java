/*
 * Each test fills pages with bodies keyed by full URL, opens the launcher and then drives chips,
 * refresh and load-more. The server's dispatcher answers from that map, giving 404 for anything
 * absent, and records every requested URL in asked. Tests can therefore check both what the list
 * shows and which URLs were fetched, in what order. Replies arrive on other threads, so waitFor
 * polls a condition while alternating real sleeps with idling the main looper.
 */
package com.renvavia.tool.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.renvavia.tool.MainActivity;
import com.renvavia.tool.R;
import com.renvavia.tool.YsxqActivity;
import com.renvavia.tool.onClick.itemOnClick;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The list screen, driven from the launcher activity, with a MockWebServer as the HTTP proxy
 * standing for the video site.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class Mhys2FragmentTest {
	
	/**
	 * Requests go through a proxy, so the dispatcher sees absolute URLs; pages and asked are keyed
	 * by full URLs with this prefix.
	 */
	private static final String SITE = "http://www.97kpz.com/";
	private final MockWebServer server = new MockWebServer();
	private final Map<String, String> pages = new HashMap<>();
	/**
	 * Appended on the server's thread and read on the test thread.
	 */
	private final List<String> asked = new CopyOnWriteArrayList<>();
	private MainActivity activity;
	
	@Before
	public void setUp() throws Exception {
		server.setDispatcher(new Dispatcher() {
			public MockResponse dispatch(RecordedRequest request) {
				// With a proxy the request line is "GET <absolute URL> HTTP/1.1", so the second
				// token matches the keys of pages.
				String url = request.getRequestLine().split(" ")[1];
				asked.add(url);
				String page = pages.get(url);
				return page == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(page);
			}
		});
		server.start();
		// OkHttp's default proxy selector reads these properties, so the app's requests reach the
		// mock server; they are set before open() so that the very first request is routed there
		// too.
		System.setProperty("http.proxyHost", server.getHostName());
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}
	
	@After
	public void tearDown() throws Exception {
		// Cleared so that later tests in the same JVM do not route requests to a port that has
		// been shut down.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.shutdown();
	}
	
	/** A list page in the site's markup, one item a name. */
	private static String page(String... names) {
		// Each name fills the href, the title and the episode span ("ep " plus the name), while
		// data-original is left empty; the trailing pager list completes the markup.
		StringBuilder sb = new StringBuilder("<ul class=\"stui-vodlist clearfix\">");
		for (String name : names) {
			sb.append("<li class=\"col-md-6 col-sm-4 col-xs-3\"><a href=\"/v/").append(name).append(".html\" title=\"").append(name)
					.append("\" data-original=\"\"><span class=\"pic-text text-right\">ep ").append(name)
					.append("</span></a><p class=\"text text-overflow text-muted hidden-xs\">other</p></li>");
		}
		return sb.append("</ul><ul class=\"stui-page text-center clearfix\"><li>1</li></ul>").toString();
	}
	
	private void open() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, about 5 s of real sleep and 10 s of looper time. It never fails
		// on a timeout, so a condition that never holds surfaces as the assertion after it
		// failing. The final 100 ms idle lets the last layout or animation pass settle.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}
	
	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}
	
	/** The text of one TextView of every row the list shows, top to bottom. */
	private List<String> rows(int textId) {
		RecyclerView rv = view(R.id.rv);
		List<String> texts = new ArrayList<>();
		// Reads only the attached children, that is the rows laid out on screen, not every adapter
		// item.
		for (int i = 0; i < rv.getChildCount(); i++) {
			texts.add(((TextView) rv.getChildAt(i).findViewById(textId)).getText().toString());
		}
		return texts;
	}
	
	@Test
	public void firstPageOnOpen() throws Exception {
		pages.put(SITE + "dongzuo/index.html", page("A1", "A2"));
		open();
		waitFor(() -> rows(R.id.textview1).size() == 2);
		assertEquals(Arrays.asList("A1", "A2"), rows(R.id.textview1));
		assertEquals(Arrays.asList("ep A1", "ep A2"), rows(R.id.textview2));
		// Once the first page has been shown, the loading spinner must be hidden.
		assertEquals(View.GONE, view(R.id.progressbar).getVisibility());
	}
	
	@Test
	public void chipLoadsItsCategoryAndTakesFabColor() throws Exception {
		pages.put(SITE + "dongzuo/index.html", page("A1", "A2"));
		pages.put(SITE + "kehuan/index.html", page("K1"));
		open();
		waitFor(() -> rows(R.id.textview1).size() == 2);
		view(R.id.chip3).performClick();
		waitFor(() -> rows(R.id.textview1).equals(Arrays.asList("K1")));
		// The last requested URL proves the chip switched the category, not merely that the rows
		// changed.
		assertEquals(SITE + "kehuan/index.html", asked.get(asked.size() - 1));
		assertEquals(Arrays.asList("K1"), rows(R.id.textview1));
		int[] chips = {R.id.chip1, R.id.chip2, R.id.chip3, R.id.chip4, R.id.chip5, R.id.chip6};
		for (int chip : chips) {
			// Only the selected chip takes fabColor; all the others show itemBackColor.
			int color = ContextCompat.getColor(activity, chip == R.id.chip3 ? R.color.fabColor : R.color.itemBackColor);
			assertEquals(color, ((Chip) view(chip)).getChipBackgroundColor().getDefaultColor());
		}
	}
	
	@Test
	public void refreshLoadsPageOneOfTheCurrentCategoryAgain() throws Exception {
		pages.put(SITE + "dongzuo/index.html", page("A1", "A2"));
		pages.put(SITE + "xiju/index.html", page("X1"));
		open();
		view(R.id.chip5).performClick();
		waitFor(() -> rows(R.id.textview1).equals(Arrays.asList("X1")));
		// The page changes before the refresh, so seeing two rows proves a new request was made
		// rather than the old rows being kept.
		pages.put(SITE + "xiju/index.html", page("X1", "X2"));
		((SmartRefreshLayout) view(R.id.srl)).autoRefresh();
		waitFor(() -> rows(R.id.textview1).size() == 2);
		assertEquals(SITE + "xiju/index.html", asked.get(asked.size() - 1));
		assertEquals(Arrays.asList("X1", "X2"), rows(R.id.textview1));
	}
	
	@Test
	public void loadMoreAppendsTheNextPagesAndAChipStartsOver() throws Exception {
		pages.put(SITE + "dongzuo/index.html", page("A1", "A2"));
		pages.put(SITE + "dongzuo/index3.html", page("A4"));
		pages.put(SITE + "aiqing/index.html", page("L1"));
		open();
		waitFor(() -> rows(R.id.textview1).size() == 2);
		SmartRefreshLayout srl = view(R.id.srl);
		srl.autoLoadMore();
		// Page 2 is not registered yet, so this load-more gets a 404; waiting for the second
		// request and an idle state makes sure that failure has finished first.
		waitFor(() -> asked.size() == 2 && srl.getState() == RefreshState.None);
		// Page 2 is registered only now, so the next load-more is a retry of the page that just
		// failed.
		pages.put(SITE + "dongzuo/index2.html", page("A3"));
		List<Integer> inserted = new ArrayList<>();
		((RecyclerView) view(R.id.rv)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			public void onItemRangeInserted(int positionStart, int itemCount) {
				inserted.addAll(Arrays.asList(positionStart, itemCount));
			}
		});
		srl.autoLoadMore();
		waitFor(() -> rows(R.id.textview1).size() == 3 && srl.getState() == RefreshState.None);
		// The third request asks index2 again, so the failed load-more did not advance the page
		// counter.
		assertEquals(SITE + "dongzuo/index2.html", asked.get(2));
		// One row inserted at position 2 means the new page is appended after A1 and A2 rather
		// than the list being reloaded.
		assertEquals(Arrays.asList(2, 1), inserted);
		srl.autoLoadMore();
		// The next load-more moves on to index3, which was registered from the start.
		waitFor(() -> rows(R.id.textview1).size() == 4);
		assertEquals(Arrays.asList("A1", "A2", "A3", "A4"), rows(R.id.textview1));
		assertEquals(SITE + "dongzuo/index3.html", asked.get(asked.size() - 1));
		((RecyclerView) view(R.id.rv)).getChildAt(1).findViewById(R.id.cardview1).performClick();
		// Rows added by load-more still open the detail screen; only the recorded intent is
		// checked.
		assertEquals("A2", shadowOf(activity).getNextStartedActivity().getStringExtra("name"));
		view(R.id.chip2).performClick();
		// A chip resets the list to its category's first page.
		waitFor(() -> rows(R.id.textview1).equals(Arrays.asList("L1")) && srl.getState() == RefreshState.None);
		srl.autoLoadMore();
		waitFor(() -> asked.size() == 6);
		// The requests so far were dongzuo index, the failed index2, index2, index3 and aiqing
		// index, so the sixth request (index 5) shows that the page counter restarted at 2 for the
		// new category.
		assertEquals(SITE + "aiqing/index2.html", asked.get(5));
	}
	
	@Test
	public void failedLoadsEndTheWaitAndDropStaleRows() throws Exception {
		// No page is registered, so the first request gets a 404.
		open();
		waitFor(() -> asked.size() == 1);
		// Even after a failure the list is shown, the spinner is hidden and the failure text is
		// toasted.
		assertEquals(View.VISIBLE, view(R.id.rv).getVisibility());
		assertEquals(View.GONE, view(R.id.progressbar).getVisibility());
		assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
		pages.put(SITE + "dongzuo/index.html", page("A1", "A2"));
		SmartRefreshLayout srl = view(R.id.srl);
		srl.autoRefresh();
		waitFor(() -> rows(R.id.textview1).size() == 2 && srl.getState() == RefreshState.None);
		// With pages cleared, the next refresh fails, and the rows from the earlier success must
		// be removed rather than left showing.
		pages.clear();
		srl.autoRefresh();
		// Three requests: the failed first load, the successful refresh and the failed refresh.
		waitFor(() -> asked.size() == 3 && srl.getState() == RefreshState.None);
		assertEquals(Arrays.asList(), rows(R.id.textview1));
	}
	
	@Test
	public void rowOpensDetailScreenWithItsExtras() throws Exception {
		pages.put(SITE + "dongzuo/index.html", page("A1", "A2"));
		open();
		waitFor(() -> rows(R.id.textview1).size() == 2);
		((RecyclerView) view(R.id.rv)).getChildAt(1).findViewById(R.id.cardview1).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(YsxqActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("A2", intent.getStringExtra("name"));
		// img is the page's empty data-original, and url resolves the relative href /v/A2.html
		// against SITE, giving a single slash between them.
		assertEquals("", intent.getStringExtra("img"));
		assertEquals(SITE + "v/A2.html", intent.getStringExtra("url"));
		// The detail activity is built from the captured intent, because Robolectric only records
		// started activities and never launches them.
		YsxqActivity detail = Robolectric.buildActivity(YsxqActivity.class, intent).setup().get();
		assertEquals("A2", ((TextView) detail.findViewById(R.id.textview1)).getText().toString());
		assertEquals("共享元素", detail.findViewById(R.id.cardview1).getTransitionName());
	}
	
	@Test
	public void noRequestWhileAVpnIsActive() throws Exception {
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
		shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
		// Makes the shadow report the active network as a VPN, so the chip click that follows must
		// send nothing.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
		open();
		view(R.id.chip4).performClick();
		// A real sleep followed by an idle gives any request time to reach the server before the
		// zero count is checked.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, server.getRequestCount());
		// Plain capabilities without the VPN transport let the same chip click send its request.
		shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
		view(R.id.chip4).performClick();
		waitFor(() -> asked.size() == 1);
		assertEquals(SITE + "kongbu/index.html", asked.get(0));
	}
	
	@Test
	public void jieQuCutsBetweenMarkers() {
		// Only the first start and the end that follows it count, so the later <b>d</b> is
		// ignored.
		assertEquals("b", itemOnClick.JieQu(null, "a<b>b</b>c<b>d</b>", "<b>", "</b>"));
		// With no start marker in the text, the result is empty.
		assertEquals("", itemOnClick.JieQu(null, "a b c", "<b>", "</b>"));
		assertEquals("", itemOnClick.JieQu(null, "a<b>b c", "<b>", "</b>"));
		assertEquals("", itemOnClick.JieQu(null, "</b>a<b>b", "<b>", "</b>"));
	}
}
