/*
 * Adds native pages to the stock settings menu and drives them from a command file. start
 * registers this object as a job interceptor on the event dispatcher and installs a key filter. It
 * then starts a worker thread and a store-polling thread. The worker turns command lines into a
 * volatile command code and posts a UiTick so that execute runs on the HMI task, where the code is
 * consumed. It also writes status, values and stack traces to state files. execute moves between
 * View records kept in a history stack, adds an entry row to the stock list, and repaints the
 * native screen whenever the store revision changes.
 */
package com.zendaren.keyremap;

import com.elektrobit.hmi.widgets.core.Button;
import com.elektrobit.hmi.widgets.core.CursorBar;
import com.elektrobit.hmi.widgets.core.Image;
import com.elektrobit.hmi.widgets.core.Label;
import com.elektrobit.hmi.widgets.core.ListMenu;
import com.elektrobit.hmi.widgets.core.ScreenWidget;
import com.elektrobit.hmi.widgets.core.ScrollBar;
import com.elektrobit.hmi.widgets.core.StatusBar;
import com.elektrobit.hmi.widgets.core.TitleBar;
import com.elektrobit.hmi.widgets.core.Widget;
import com.elektrobit.hmi.widgets.core.renderer.CheckBoxRenderer;
import com.elektrobit.hmi.widgets.core.renderer.CursorBarRenderer;
import com.elektrobit.hmi.widgets.core.renderer.GlowButtonRenderer;
import com.elektrobit.hmi.widgets.core.renderer.GroupButtonRenderer;
import com.elektrobit.hmi.widgets.core.renderer.ImageRenderer;
import com.elektrobit.hmi.widgets.core.renderer.LabelRenderer;
import com.elektrobit.hmi.widgets.core.renderer.ListMenuRenderer;
import com.elektrobit.hmi.widgets.core.renderer.ScrollBarRenderer;
import com.elektrobit.hmi.widgets.core.renderer.TitleBarRenderer;
import com.elektrobit.hmi.widgets.manager.InitContext;

import com.zendaren.keyremap.NativeSettingsCatalog.Item;
import com.zendaren.keyremap.NativeSettingsCatalog.Page;

import de.audi.atip.base.IFrameworkAccess;
import de.audi.atip.hmi.HMIService;
import de.audi.atip.hmi.event.ATIPEvent;
import de.audi.atip.hmi.event.EventDispatcherAdmin;
import de.audi.atip.hmi.event.KeyEvent;
import de.audi.atip.hmi.event.ModelUpdateEvent;
import de.audi.atip.hmi.view.HMIView;
import de.audi.atip.hmi.view.IScreenData;
import de.audi.atip.hmi.view.IScreenManager;
import de.audi.atip.hmi.view.Screen;
import de.audi.atip.hmi.view.ScreenData;
import de.audi.tghu.hmi.ScreenManager;
import de.audi.tghu.settings.hmi.porschehigh.SettingsScreenBag1;
import de.audi.tghu.settings.hmi.porschehigh.SettingsScreenFactory;
import de.audi.tghu.system.hmi.porschehigh.FontFactory;
import de.esolutions.fw.util.commons.job.BaseInterceptor;
import de.esolutions.fw.util.commons.job.BaseJobFilter;
import de.esolutions.fw.util.commons.job.IInterceptor;
import de.esolutions.fw.util.commons.job.Job;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

/** Native settings screens added to the stock Settings menu.
 * The interceptor and filter run on the HMI task, while a worker thread reads
 * commands from a file and publishes state, and another polls the settings store. */
public final class NativeSettings extends BaseInterceptor {
	/**
	 * Screen id of the stock settings list: attach runs only while it is connected, and command 1
	 * opens the native pages only from it.
	 */
	static final int SETTINGS = 1100054;
	static final int HOME = 3000000;
	/**
	 * First of the two ids used by the native screens; owned accepts this id and the next one, and
	 * show alternates between them.
	 */
	static final int OWN_SCREEN = 1199900;
	private final HMIService hmi;
	private final IScreenManager manager;
	private final NativeSettingsStore store = new NativeSettingsStore();
	/**
	 * Stack of views to return to: navigate pushes the current view, back pops it, and navigate
	 * refuses to grow it past 16 entries.
	 */
	private final Vector history = new Vector();
	/**
	 * Volatile because the worker thread reads it to build the state and values files while the
	 * HMI task replaces it.
	 */
	private volatile View view;
	/**
	 * Parallel vectors filled by row in the same order, one entry per menu row; checks holds null
	 * for rows without a check box, and render indexes all three with the same i.
	 */
	private Vector buttons = new Vector(), subtitles = new Vector(), checks = new Vector();
	/**
	 * Handoff values written by the worker or by button callbacks before command is set, and read
	 * by execute after it reads command.
	 */
	private volatile String selected, requestedPage;
	private int screenId = OWN_SCREEN;
	/**
	 * Store revision last painted; reset to -1 each time a screen is built so that the first
	 * render after a rebuild repaints.
	 */
	private int renderedRevision = -1;
	/**
	 * Number of image rows built for the images page; render rebuilds the screen when the store
	 * reports a different count.
	 */
	private int imageCount;
	/**
	 * Read once in start; it chooses between the root page and the about page and hides the
	 * features and developer rows when false.
	 */
	private boolean authorized;
	/**
	 * Set by the worker when it posts a UiTick and cleared by execute, so at most one tick is
	 * pending and the extra work runs once per tick rather than on every job.
	 */
	private volatile boolean inspect;
	/**
	 * Pending command code, 0 when none: 1 open, 2 back, 3 home, 4 stock settings, 6 down, 7 up, 8
	 * select, 9 page. A newer write replaces a code that has not yet been consumed.
	 */
	private volatile int command; private static NativeSettings instance;
	/**
	 * Written by execute on the HMI task; the worker prefixes it to the state line.
	 */
	private volatile String status = "armed";
	/**
	 * Most recent throwable from any thread; the worker writes its stack trace to the error file
	 * and clears it.
	 */
	private volatile Throwable failure;
	/**
	 * Screen data captured by open, so that back from the first native page returns to the stock
	 * screen it came from.
	 */
	private IScreenData previous;
	private ScreenWidget screen; private Label note;
	private int attachments;

	/**
	 * Idempotent under the class lock: instance is assigned only after install succeeds, so a
	 * failed install leaves it null and a later call tries again. The argument must be an
	 * HMIService.
	 */
	public static synchronized void start(Object o) throws Exception {
		if (instance != null) return;
		NativeSettings n = new NativeSettings((HMIService)o);
		// True only when the state file holds exactly the single byte '1'.
		n.authorized = one("/tmp/germanium_auth_boot.state");
		n.install();
		instance = n;
	}

	public static boolean active() {
		return instance != null;
	}
	/**
	 * Returns true only for a file of one byte '1'. A missing file, any IOException or content
	 * such as "1\n" gives false.
	 */
	private static boolean one(String f) {
		try { java.io.InputStream in = new java.io.FileInputStream(f);
			try { return in.read() == '1' && in.read() == -1; } finally { in.close(); }
		} catch (java.io.IOException ignored) { return false; }
	}

	private NativeSettings(HMIService service) {
		hmi = service; manager = hmi.getScreenManager(0);
	}

	/**
	 * The dispatcher object is private to the admin, so it is read through reflection and
	 * addInterceptor is invoked reflectively with the interceptor interface as the parameter type.
	 */
	private void install() throws Exception {
		EventDispatcherAdmin a = hmi.getEventDispatcherAdmin();
		java.lang.reflect.Field f = field(a.getClass(), "dispatcher");
		Object dispatcher = f.get(a);
		dispatcher.getClass().getMethod("addInterceptor", new Class[] { IInterceptor.class })
			.invoke(dispatcher, new Object[] { this });
		// The filter swallows the exit key while a native screen is shown; see ExitFilter.
		hmi.getEventDispatcherAdmin().addEventFilter(new ExitFilter());
		Thread t = new Thread("GermaniumNativeSettings") {
			public void run() { work(); }
		};
		t.setDaemon(true); t.start();
		// Polls the store by calling store.work(80) roughly every 100 ms; any throwable is
		// recorded in failure and the loop continues.
		Thread http = new Thread("GermaniumSettingsHttp") {
			public void run() {
				for (;;) try { store.work(80); Thread.sleep(100); }
				catch (Throwable th) { failure = th; }
			}
		};
		http.setDaemon(true); http.start();
	}

	/**
	 * Runs every 250 ms. Each pass reads at most one command, posts a tick if none is pending, and
	 * rewrites the state and values files only when their text has changed. All exceptions go to
	 * failure, so the loop never ends.
	 */
	private void work() {
		String lastStatus = "", lastValues = "";
		for (;;) {
			try {
				File c = new File("/tmp/germanium_native_command");
				if (c.exists()) {
					java.io.BufferedReader r = new java.io.BufferedReader(
						new java.io.FileReader(c));
					// Only the first line is used, and the file is deleted even if reading fails,
					// so a bad command is not retried.
					String w; try { w = r.readLine(); } finally { r.close(); c.delete(); }
					if ("settings".equals(w)) command = 4;
					else if ("open".equals(w)) command = 1;
					else if ("toggle".equals(w)) command = 5;
					else if ("back".equals(w)) command = 2;
					else if ("home".equals(w)) command = 3;
					else if ("down".equals(w)) command = 6;
					else if ("up".equals(w)) command = 7;
					else if (w != null && w.startsWith("tap ")) {
						// A tap needs exactly two integers within 0..799 and 0..479, for example
						// "tap 400 240". Extra tokens, bad numbers or out-of-range values throw
						// and end up in failure.
						StringTokenizer tokens = new StringTokenizer(w.substring(4));
						int x = Integer.parseInt(tokens.nextToken()), y = Integer.parseInt(tokens.nextToken());
						if (tokens.hasMoreTokens() || x < 0 || x >= 800 || y < 0 || y >= 480)
							throw new IllegalArgumentException("tap outside screen");
						// Fires a press-type gesture event and then a second gesture event 60 ms
						// later at the same point.
						hmi.fireGestureEvent(10902, System.currentTimeMillis(), x, y, 0);
						Thread.sleep(60);
						hmi.fireGestureEvent(10903, System.currentTimeMillis(), x, y, 0);
					} else if (w != null && w.startsWith("page ")) {
						// The page id is stored before command is set so that execute, which reads
						// command first, also sees the new page.
						requestedPage = w.substring(5); command = 9;
					} else if (w != null && w.startsWith("select ")) {
						selected = w.substring(7); command = 8;
					} else if ("capture".equals(w)) {
						new File("/mnt/ota/native_settings_shots").mkdirs();
						hmi.takeScreenshot(0, "/mnt/ota/native_settings_shots/display.png");
					}
				}
				// The tick itself does nothing; posting it makes the dispatcher run a job, and
				// that invokes execute on the HMI task.
				if (!inspect) { inspect = true; hmi.getEventDispatcher().postEvent(new UiTick()); }
				// Example state line: "screen=1199900 error=false attachments=1 page=root
				// mode=page busy=false connectRetries=0 message=...". Before the first tick is
				// handled, status is "armed".
				String s = status + " attachments=" + attachments + " page=" +
					(view == null ? "none" : view.page) + " mode=" +
					(view == null ? "none" : view.mode) + " busy=" + store.busy() +
					" connectRetries=" + NativeSettingsHttp.connectRetries +
					" message=" + store.message();
				// Truncates and rewrites the file, and only when the line differs from the last
				// one written.
				if (!s.equals(lastStatus)) { lastStatus = s; write("/tmp/germanium_native_state", s, false); }
				// Takes one snapshot of view, because the HMI task may replace it while this pass
				// runs.
				View current = view;
				if (current != null) {
					Page p = NativeSettingsCatalog.page(current.page);
					StringBuffer v = new StringBuffer(
						"page=" + p.id + "\nmode=" + current.mode + "\n");
					for (int i = 0; i < p.items.length; i++) {
						Item item = p.items[i];
						// Only items with an endpoint that are not actions are listed; an unknown
						// value is written as "?", followed by an error_<id> line when the store
						// reports an error.
						if (item.endpoint.length() != 0 && item.kind != NativeSettingsCatalog.ACTION) {
							String value = store.value(item);
							v.append(item.id).append('=')
								.append(value == null ? "?" : value).append('\n');
							String e = store.error(item.endpoint);
							if (e != null) v.append("error_").append(item.id)
								.append('=').append(e).append('\n');
						}
					}
					String vs = v.toString();
					if (!vs.equals(lastValues)) {
						lastValues = vs;
						write("/tmp/germanium_native_values", vs, false);
					}
				}
				// Takes and clears the pending failure; each new stack trace replaces the previous
				// error file.
				Throwable t = failure; failure = null;
				if (t != null) {
					java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
					java.io.PrintStream ps = new java.io.PrintStream(b);
					t.printStackTrace(ps); ps.close();
					write("/tmp/germanium_native_error", b.toString(), false);
				}
			} catch (Throwable t) { failure = t; }
			try { Thread.sleep(250); } catch (InterruptedException ignored) {}
		}
	}

	/**
	 * Empty event used only to get a job through the dispatcher so that execute runs on the HMI
	 * task.
	 */
	private static final class UiTick extends ATIPEvent {
		UiTick() { super(null, 0); }
		public void dispatch() {}
	}

	/**
	 * Writes UTF-8 bytes; with append false the file is truncated first.
	 */
	private static void write(String file, String value, boolean append) throws java.io.IOException {
		java.io.FileOutputStream out = new java.io.FileOutputStream(file, append);
		try { out.write(value.getBytes("UTF-8")); }
		finally { out.close(); }
	}

	/** Persistent JOB interceptor: Settings can open, and the native screen can close. */
	public void execute(Job job) {
		// The job runs normally first; the extra work follows only when a tick is pending.
		super.execute(job);
		if (!inspect) return;
		inspect = false;
		try {
			int current = manager.getCurrentConnectedScreenId();
			// The command is consumed once, and each code acts only on the screens it applies to.
			// For example, back with the stock list in front does nothing and is discarded.
			int c = command; command = 0;
			if (c == 4) showStock(SETTINGS);
			else if (c == 1 && current == SETTINGS) open();
			else if (c == 2 && owned(current)) back();
			else if (c == 3 && owned(current)) {
				long now = System.currentTimeMillis();
				// Synthesizes a press and then a release of key 30, 45 ms apart.
				hmi.fireKeyEvent(10401, now, 30, 0);
				hmi.fireKeyEvent(10402, now + 45, 30, 0);
			}
			else if (c == 8 && owned(current)) select(selected);
			else if (c == 9 && owned(current)) navigate(new View(requestedPage));
			else if ((c == 6 || c == 7) && (current == SETTINGS || owned(current))) {
				// Direction argument is 0 for down (6) and 1 for up (7).
				hmi.fireWheelButtonEvent(10403, System.currentTimeMillis(),
					17, c == 6 ? 0 : 1, 1, 0);
			}
			// Read again after the command so that attach and render act on whichever screen is
			// connected now.
			current = manager.getCurrentConnectedScreenId();
			if (current == SETTINGS) attach();
			// Repaints only a native screen that is connected and not in error.
			if (owned(current) && screen != null && screen.isConnected() && !screen.hasError()) render();
			status = "screen=" + current + " error=" +
				(owned(current) && screen != null && screen.hasError());
		} catch (Throwable t) { failure = t; status = "ui-error"; }
	}

	/**
	 * Runs as jobs are enqueued. While a native screen is connected, it drops every key event with
	 * terminal 0 and key code 15, and turns only the 10402 event into a back command. All other
	 * jobs are passed on.
	 */
	private final class ExitFilter extends BaseJobFilter {
		public void enqueue(Job job, int queueId) {
			Object p = job == null ? null : job.getPayload();
			if (owned(manager.getCurrentConnectedScreenId()) && p instanceof KeyEvent) {
				KeyEvent k = (KeyEvent)p;
				int terminal = k.getTerminalID(), code = k.getKeyCode();
				if (terminal == 0 && code == 15) {
					if (k.getID() == 10402) command = 2;
					return;
				}
			}
			super.enqueue(job, queueId);
		}
	}

	/**
	 * Adds the entry row to the stock list at most once, detected by the entry's widget name. The
	 * screen's private initContext is read through reflection, and nothing is done if it is null.
	 */
	private void attach() throws Exception {
		Widget s = (Widget)manager.getCurrentConnectedScreen();
		Widget m = find(s, "listMenu", 0);
		if (!(m instanceof ListMenu) || find(s, "germaniumNativeEntry", 0) != null) return;
		java.lang.reflect.Field f = field(Widget.class, "initContext");
		InitContext ic = (InitContext)f.get(s);
		if (ic == null) return;
		// The list is cleaned up and later re-initialized with the same context so that the added
		// children are initialized along with it; the item positions and scroll bar are then
		// refreshed.
		m.cleanup();
		boolean sb = false; ArrayList children = m.getChildren();
		for (int i = 0; children != null && i < children.size(); i++)
			if (children.get(i) instanceof ScrollBar) sb = true;
		// A scroll bar is added only if the list has none.
		if (!sb) {
			ScrollBar b = new ScrollBar(475, 5, 6, 350);
			b.setWidgetName("germaniumSettingsScroll"); b.setTouchOffsets(-5,0,0,0);
			ScrollBarRenderer r = new ScrollBarRenderer(b);
			r.setBitmapIds(new int[]{18}); r.setBitmapWidths(new int[]{1});
			r.setBitmapHeights(new int[]{1}); r.setDepth(6); m.add(b);
		}
		// Action 1 makes execute call open.
		Button e = new ActionButton(0, 0, 478, 120, 1);
		e.setWidgetName("germaniumNativeEntry"); new GroupButtonRenderer(e);
		e.add(new Text(20, 0, 438, 52, "Germanium", 1, 39));
		e.add(new Text(20, 52, 438, 60, "Projection, cluster and controls", 7, 25));
		m.add(e); m.init(ic); ((ListMenu)m).updateItemPositionsExternal(true);
		((ListMenu)m).updateScrollBarExternally(); s.requestRedraw(); attachments++;
	}

	/**
	 * Depth-first search by widget name. It gives up below depth 12 and returns null for any
	 * widget with more than 128 children, without searching them.
	 */
	private static Widget find(Widget w, String name, int depth) {
		if (w == null || depth > 12) return null; if (name.equals(w.getWidgetName())) return w;
		ArrayList c = w.getChildren(); if (c == null || c.size() > 128) return null;
		for (int i = 0; i < c.size(); i++) { Widget r = find((Widget)c.get(i), name, depth + 1);
			if (r != null) return r; } return null;
	}
	private static boolean owned(int id) {
		return id == OWN_SCREEN || id == OWN_SCREEN + 1;
	}

	/**
	 * Clears the history, so back from the first native page goes straight to the saved stock
	 * screen.
	 */
	private void open() throws Exception {
		previous = manager.getCurrentConnectedScreenData();
		history.removeAllElements();
		show(new View(authorized ? "root" : "about"));
	}

	/**
	 * Pushes the current view before showing the next one. Past 16 entries it throws, and execute
	 * records the exception and sets status to ui-error.
	 */
	private void navigate(View next) throws Exception {
		if (history.size() >= 16) throw new IllegalStateException("settings history limit");
		history.addElement(view);
		show(next);
	}

	/**
	 * Each page gets a freshly built widget tree and tells the store which page is active;
	 * renderedRevision is reset so the first render repaints it.
	 */
	private void show(View next) throws Exception {
		// Alternate between the two own screen ids so every page is shown as a new screen.
		view = next; screenId = screenId == OWN_SCREEN ? OWN_SCREEN + 1 : OWN_SCREEN;
		store.enter(NativeSettingsCatalog.page(view.page));
		screen = build(); renderedRevision = -1;
		manager.showScreen(data(screenId, screen));
	}

	/**
	 * With an empty history it shows the saved stock screen; otherwise it pops the last view and
	 * rebuilds it.
	 */
	private void back() throws Exception {
		if (history.size() == 0) { manager.showScreen(previous); return; }
		View p = (View)history.lastElement(); history.removeElementAt(history.size() - 1); show(p);
	}

	/**
	 * Dispatches a row id according to the current view mode; ids are ignored while the store is
	 * busy.
	 */
	private void select(String id) throws Exception {
		if (id == null || store.busy()) return;
		// Confirm submits only if the store allows the action; otherwise it refreshes the update
		// status and posts a notice. Both paths then return to the previous view.
		if (view.mode.equals("confirm")) {
			if (id.equals("cancel")) back();
			else if (id.equals("confirm")) { if (store.canAction(view.item)) store.submit(view.item, view.choice);
				else { store.refresh("/api/deploy-product-status"); store.notice("Reading update status. Try again when ready."); }
				back(); }
			return;
		}
		// Steps are clamped to the item range and then snapped out of a gap. For real_density
		// (threshold 80), 0 plus 10 gives 10, which is raised to 80; 80 minus 10 gives 70, which
		// drops to 0. For pixel_aspect_e4 the threshold is 1000; other fields have no gap.
		if (view.mode.equals("number")) { if (id.equals("save")) { store.submit(view.item, String.valueOf(view.number)); back(); return; }
			if (id.startsWith("step:")) { int d = Integer.parseInt(id.substring(5)); view.number = Math.max(view.item.min,
				Math.min(view.item.max, view.number + d)); int visible = view.item.field.equals("real_density") ? 80 :
				view.item.field.equals("pixel_aspect_e4") ? 1000 : 0;
				if (view.number > 0 && view.number < visible)
					view.number = d > 0 ? visible : 0; renderedRevision = -1; return; } }
		// Only an allowed value matching the id is applied. Feature items are edited locally,
		// reboot items go through a confirm view, and others are submitted at once. Any other id
		// is ignored.
		if (view.mode.equals("choice")) { for (int i = 0; i < view.item.values.length; i++) if (id.equals("value:" +
			view.item.values[i]) && store.choiceAllowed(view.item, view.item.values[i])) { if (view.item.endpoint.equals("/api/features")) { store.editFeature(view.item, view.item.values[i]); back(); } else if (view.item.reboot())
				confirm(view.item, view.item.values[i]); else { store.submit(view.item, view.item.values[i]); back(); } return; }
			return; }
		if (id.equals("retryBoot")) { store.enter(NativeSettingsCatalog.page(view.page)); return; }
		if (id.equals("discard")) { store.discardDraft(); return; }
		// Looks up the row id on the page; if ids repeat, the last match wins.
		Page p = NativeSettingsCatalog.page(view.page); Item item = null;
		for (int i = 0; i < p.items.length; i++) if (p.items[i].id.equals(id)) item = p.items[i];
		// Image rows are not in the catalog, so an action item is made for them, labelled with the
		// file name after the last '/'.
		if (item == null && id.startsWith("image:")) item = new Item(id,
			id.substring(id.lastIndexOf('/') + 1), NativeSettingsCatalog.ACTION, "/api/hmi-background",
			id, "Applies the image and restarts the head unit", null, null, 0, 0);
		if (item == null) return;
		// A menu opens the page named by the item field; clboot opens directly in choice mode for
		// the first item of that page.
		if (item.kind == NativeSettingsCatalog.MENU) { View next = new View(item.field);
			if (item.field.equals("clboot")) { next.mode = "choice";
				next.item = NativeSettingsCatalog.page("clboot").items[0]; }
			navigate(next); return; }
		if (item.kind == NativeSettingsCatalog.INFO) { if (item.endpoint.length() > 0) store.refresh(item.endpoint); return; }
		// Actions need the store's permission. Presets are applied at once, the check endpoint is
		// submitted with "1", and other actions ask for confirmation first.
		if (item.kind == NativeSettingsCatalog.ACTION) { if (!store.canAction(item)) { store.refresh("/api/deploy-product-status");
				store.notice("Check for an available update before installing."); return; }
			if (item.field.startsWith("preset:")) { store.preset(item.field.substring(7)); back(); return; }
			if (item.endpoint.equals("/api/deploy-product-check")) store.submit(item, "1"); else confirm(item, "1"); return; }
		// With the value not read yet, selecting asks the store to read it instead of acting.
		String value = store.value(item); if (value == null) { store.refresh(item.endpoint); return; }
		if (item.kind == NativeSettingsCatalog.FEATURE) { store.editFeature(item, value.equals("1") ? "0" : "1"); return; }
		// On/off toggles; reboot items need confirmation first.
		if (item.kind == NativeSettingsCatalog.TOGGLE || item.kind == NativeSettingsCatalog.BIT) {
			String next = value.equals("on") ? "off" : "on";
			if (item.reboot()) confirm(item, next); else store.submit(item, next); return; }
		View edit = new View(view.page); edit.item = item;
		if (item.kind == NativeSettingsCatalog.CHOICE) edit.mode = "choice";
		else { edit.mode = "number"; edit.number = Integer.parseInt(value); }
		navigate(edit);
	}
	/**
	 * Confirm view stays on the same page and carries the item and the chosen value for select.
	 */
	private void confirm(Item item, String choice) throws Exception {
		View next = new View(view.page); next.mode = "confirm"; next.item = item; next.choice = choice;
		navigate(next);
	}

	/**
	 * Builds a new screen from the stock settings template. It shares the template's models and
	 * conditions through reflection, keeps its status bar, and adds a background, a title with a
	 * back button, and a list with one row per option. Each call builds a new ChromeFactory.
	 */
	private ScreenWidget build() throws Exception {
		ChromeFactory factory = new ChromeFactory(((ScreenManager)manager).getFramework());
		ScreenWidget proto = (ScreenWidget)SettingsScreenBag1.settingsTemplates(factory, 0);
		ScreenWidget s = new NativeScreen(screenId);
		s.setWidgetName("germaniumNativeScreen"); s.setScreenFactory(factory); s.setSubcontext(proto.getSubcontext());
		s.setTerminal(hmi.getHMITerminal(0));
		// Private ScreenWidget fields copied by reference from the template, so the native screen
		// uses the template's model and condition tables.
		String[] f = {"widgets", "conditionModelIDs", "conditionWidgets", "trModelIDs",
			"trWidgets", "widgetModelIDs", "modelIDs", "eventIDs"};
		for (int i = 0; i < f.length; i++) {
			java.lang.reflect.Field x = field(ScreenWidget.class, f[i]);
			x.set(s, x.get(proto));
		}
		ArrayList pc = proto.getChildren();
		if (pc != null) for (int i = 0; i < pc.size(); i++) {
			Widget w = (Widget)pc.get(i);
			// Of the template's children, only the status bar widgets are moved over.
			if (w instanceof StatusBar) s.add(w);
		}
		Image bg = new Image(0, 0, 800, 480); bg.setWidgetName("germaniumBackground");
		ImageRenderer br = new ImageRenderer(bg); br.setScaleMode(1); br.setScaleX(800); br.setScaleY(480);
		br.setBitmapIds(new int[]{846}); br.setBitmapWidths(new int[]{1}); br.setBitmapHeights(new int[]{1});
		br.setDepth(500); s.add(bg);

		TitleBar title = new TitleBar(0, 0, 800, 50); title.setWidgetName("germaniumTitle");
		TitleBarRenderer tr = new TitleBarRenderer(title); tr.setBitmapIds(new int[]{166}); tr.setBitmapWidths(new int[]{1}); tr.setBitmapHeights(new int[]{1});
		// Action 2 makes execute go back.
		Button back = new ActionButton(0, 0, 70, 50, 2);
		back.setWidgetName("germaniumNativeBack"); back.setButtonType(1);
		GlowButtonRenderer gb = new GlowButtonRenderer(back); gb.setBitmapIds(new int[]{164, 422});
		gb.setBitmapWidths(new int[]{70, 70}); gb.setBitmapHeights(new int[]{50, 50});
		title.add(back);
		// Page views show the page title; edit and confirm views show the item label.
		title.add(new Text(70, 7, 710, 35, view.mode.equals("page") ?
			NativeSettingsCatalog.page(view.page).title : view.item.label, 0, 28));
		s.add(title);

		ListMenu menu = new ListMenu(0, 50, 800, 320); menu.setWidgetName("germaniumNativeMenu");
		menu.setElementsPerPage(4); menu.setRestoreFocusOnReEntry(true);
		ListMenuRenderer mr = new ListMenuRenderer(menu); mr.setBitmapIds(new int[]{85, 419, 420, 421});
		mr.setBitmapWidths(new int[]{800, 1, 1, 1}); mr.setBitmapHeights(new int[]{2, 1, 9, 9});
		CursorBar cursor = new CursorBar(0, 0, 1, 1); cursor.setWidgetName("germaniumCursor");
		CursorBarRenderer cr = new CursorBarRenderer(cursor); cr.setBitmapIds(new int[]{848, 849, 848, 1644, 1644});
		cr.setBitmapWidths(new int[]{1, 1, 1, 2, 2}); cr.setBitmapHeights(new int[]{2, 1, 2, 1, 1}); cr.setDepth(15);
		menu.add(cursor);
		ScrollBar bar = new ScrollBar(794, 5, 6, 310); bar.setWidgetName("germaniumScroll");
		ScrollBarRenderer sr = new ScrollBarRenderer(bar); sr.setBitmapIds(new int[]{18}); sr.setBitmapWidths(new int[]{1});
		sr.setBitmapHeights(new int[]{1}); sr.setDepth(6); menu.add(bar);
		// New vectors for this screen, so render only touches rows of the screen now shown.
		buttons = new Vector(); subtitles = new Vector(); checks = new Vector();
		if (view.mode.equals("confirm")) {
			// Confirm subtitle shows the chosen choice for CHOICE, "Enable X" or "Disable X" for
			// TOGGLE, and otherwise the item label.
			row(menu, "confirm", "Confirm", view.item.kind == NativeSettingsCatalog.CHOICE ? view.item.display(view.choice) :
				view.item.kind == NativeSettingsCatalog.TOGGLE ? (view.choice.equals("on") ? "Enable " : "Disable ") + view.item.label : view.item.label, null, false);
			row(menu, "cancel", "Cancel", "Return without applying", null, false);
		} else if (view.mode.equals("choice")) { bootChoiceMask = store.clusterMask();
			for (int i = 0; i < view.item.values.length; i++)
				if (store.choiceAllowed(view.item, view.item.values[i]))
					row(menu, "value:" + view.item.values[i], view.item.names[i], "", view.item, true);
			if (view.item.id.equals("startup") && bootChoiceMask < 0)
				row(menu, "retryBoot", "Retry loading screens", "Enabled screens are unavailable", null, false);
		} else if (view.mode.equals("number")) {
			row(menu, "save", "Save value", String.valueOf(view.number), null, false);
			// Ranges with a maximum above 1000 also get steps of ±100 and ±1000.
			int[] deltas = view.item.max > 1000 ? new int[]{1, -1, 10, -10, 100, -100, 1000, -1000} : new int[]{1, -1, 10, -10};
			for (int i = 0; i < deltas.length; i++)
				row(menu, "step:" + deltas[i], (deltas[i] > 0 ? "Increase by " : "Decrease by ") + Math.abs(deltas[i]), "", null, false);
		} else { Page p = NativeSettingsCatalog.page(view.page);
			for (int i = 0; i < p.items.length; i++) { Item item = p.items[i];
				if (!authorized && (item.id.equals("features") || item.id.equals("developer"))) continue;
				boolean checkable = item.kind == NativeSettingsCatalog.TOGGLE || item.kind == NativeSettingsCatalog.BIT ||
					item.kind == NativeSettingsCatalog.FEATURE;
				row(menu, item.id, item.label, item.kind == NativeSettingsCatalog.MENU ? "" : item.hint, item, checkable); }
			// Image count is recorded so render can rebuild the page when the list changes.
			if (view.page.equals("images")) { String[] images = store.images(); imageCount = images.length;
				for (int i = 0; i < images.length; i++) row(menu, "image:" + images[i],
					images[i].substring(images[i].lastIndexOf('/') + 1), "Apply and restart", null, false); }
		}
		s.add(menu);
		// Bottom label for the store message, or for the range text in number mode and the hint in
		// confirm mode.
		note = new Text(20, 370, 760, 39, "", 7, 26); s.add(note);
		return s;
	}

	/** Skips condition 5556 on the native screens and runs their other
	 * conditions as screen 1100009. */
	private final class ChromeFactory extends SettingsScreenFactory {
		ChromeFactory(IFrameworkAccess f) { super(f); }
		public void executeCondition(int id, int screen, HMIView[] views, int offset) {
			if (owned(screen) && id == 5556) return;
			// Native screens run their conditions under the stock screen id; failures are recorded
			// for the error file and rethrown unchanged.
			try { super.executeCondition(id, owned(screen) ? 1100009 : screen, views, offset); }
			catch (RuntimeException e) { failure = e; throw e; }
		}
	}

	/** Records runtime errors from init, paint and model updates before rethrowing them. */
	private final class NativeScreen extends ScreenWidget {
		NativeScreen(int screenId) { super(screenId); }
		public void initChildren(InitContext context) {
			try { super.initChildren(context); }
			catch (RuntimeException e) { failure = e; throw e; }
		}
		public void managePaint() {
			try { super.managePaint(); }
			catch (RuntimeException e) { failure = e; throw e; }
		}
		protected boolean dispatchModelUpdateEvent(ModelUpdateEvent event) {
			try { return super.dispatchModelUpdateEvent(event); }
			catch (RuntimeException e) { failure = e; throw e; }
		}
		/**
		 * A placeholder exception is recorded only when no failure is pending, so an earlier real
		 * exception keeps its stack trace.
		 */
		public void setError(boolean error) {
			if (error && failure == null)
				failure = new Exception("Native screen error boundary");
			super.setError(error);
		}
	}

	/**
	 * Adds one row. Its widget name is "germanium_" plus the id, and render strips that
	 * 10-character prefix to recover the id. Firing the row or its check box sets selected and
	 * then command 8.
	 */
	private void row(ListMenu menu, final String id, String title, String subtitle,
		final Item item, boolean checkable) {
		Button b = new Button(0, 0, 794, 80) { public void fireEvent() { selected = id; command = 8; } };
		b.setLongPressTime(0); b.setWidgetName("germanium_" + id); new GroupButtonRenderer(b);
		// Without a subtitle the title fills the 80-pixel row; checkable rows are narrower to
		// leave room for the check box at x 730.
		b.add(new Text(20, 0, checkable ? 685 : 754, subtitle.length() == 0 ? 80 : 40,
			title, 1, subtitle.length() == 0 ? 51 : 32));
		Text s = new Text(20, 39, checkable ? 685 : 754, 37, subtitle, 7, 25); b.add(s);
		Button c = null;
		if (checkable) { c = new Button(730, 17, 45, 46) {
				// In choice mode the row is checked when the stored value equals its value;
				// otherwise it is checked for "on" or "1".
				public boolean isChecked() { String v = store.value(item);
					return view.mode.equals("choice") ? id.equals("value:" + v) :
						"on".equals(v) || "1".equals(v); }
				public void fireEvent() { selected = id; command = 8; } };
			c.setLongPressTime(0); c.setWidgetName("germaniumCheck_" + id);
			CheckBoxRenderer cr = new CheckBoxRenderer(c); cr.setBitmapIds(new int[]{1083,1084,1603,1604});
			cr.setBitmapWidths(new int[]{45,45,45,45}); cr.setBitmapHeights(new int[]{46,46,46,46});
			b.add(c); }
		buttons.addElement(b); subtitles.addElement(s); checks.addElement(c); menu.add(b);
	}

	/**
	 * Rebuilds the screen when the boot mask or the image count has changed. Otherwise it repaints
	 * only when the store revision differs from the last one painted.
	 */
	private void render() {
		if (view.mode.equals("choice") && view.item.id.equals("startup") &&
			bootChoiceMask != store.clusterMask()) {
			try { show(view); } catch (Exception e) { failure = e; } return;
		}
		if (view.page.equals("images") && view.mode.equals("page") &&
			imageCount != store.images().length) {
			try { show(view); } catch (Exception e) { failure = e; } return;
		}
		int revision = store.revision(); if (revision == renderedRevision) return;
		renderedRevision = revision; String message = store.message();
		if (view.mode.equals("number"))
			message = "Value: " + view.number + "   Range: " + view.item.min + " - " + view.item.max;
		if (view.mode.equals("confirm")) message = view.item.hint;
		note.setText(message); Page p = NativeSettingsCatalog.page(view.page);
		for (int i = 0; i < buttons.size(); i++) { Button b = (Button)buttons.elementAt(i);
			Button c = (Button)checks.elementAt(i); Label s = (Label)subtitles.elementAt(i);
			// All rows are disabled while the store is busy, and action rows also while the action
			// is not allowed.
			b.setEnabled(!store.busy());
			if (view.mode.equals("page")) { String id = b.getWidgetName().substring(10); Item item = null;
				for (int j = 0; j < p.items.length; j++) if (p.items[j].id.equals(id)) item = p.items[j];
				if (item != null && item.kind == NativeSettingsCatalog.ACTION) b.setEnabled(!store.busy() && store.canAction(item));
				if (item != null && item.kind != NativeSettingsCatalog.MENU && item.kind != NativeSettingsCatalog.ACTION) {
					String value = store.value(item), error = store.error(item.endpoint);
					if (item.endpoint.length() == 0) s.setText(item.hint);
					else s.setText(value == null ? error != null ?
						"Unavailable. Select to retry." : "Reading..." :
						item.kind == NativeSettingsCatalog.TOGGLE || item.kind == NativeSettingsCatalog.BIT ||
						item.kind == NativeSettingsCatalog.FEATURE ? item.hint :
						item.kind == NativeSettingsCatalog.INFO && item.field.equals("resolution") ?
						item.hint : item.kind == NativeSettingsCatalog.INFO &&
						item.endpoint.equals("/api/features") &&
						(value.equals("0") || value.equals("1")) ?
						value.equals("1") ? "Enabled" : "Disabled" :
						item.kind == NativeSettingsCatalog.INFO ? human(value) : item.display(value)); if (c != null) c.setVisible(value != null);
				}
			}
			// Row 0 in number mode is the save row, so it shows the value being edited.
			if (view.mode.equals("number") && i == 0) s.setText(String.valueOf(view.number));
			// Asks the check box renderer to update so that isChecked is queried again.
			if (c != null) { c.setEnabled(!store.busy()); c.getRenderer().update(1024); }
		}
		screen.requestRedraw();
	}

	/**
	 * Maps known status ids to labels; any other value has its underscores replaced by spaces, so
	 * "not_found" becomes "not found".
	 */
	private static String human(String v) {
		String[] ids = {"idle","available","downloading","verifying","ready","installing",
			"ready_to_reboot","up_to_date","busy","error","authorized","locked","revoked",
			"online","offline","wireless","wired","access"}, names = {"Not checked",
			"Update available","Downloading","Verifying download","Ready to install",
			"Installing","Ready to restart","Up to date","Update in progress","Update failed",
			"Authorized","Locked","Revoked","Connected","Unavailable","Wireless projection",
			"Wired projection","Access only"};
		for (int i = 0; i < ids.length; i++) if (ids[i].equals(v)) return names[i];
		return v.replace('_', ' ');
	}
	private void showStock(int id) { manager.showScreen(data(id, null)); }
	/**
	 * Keeps the colour scheme of the connected screen, or 0 when no screen data is available.
	 */
	private ScreenData data(int id, Screen s) {
		IScreenData current = manager.getCurrentConnectedScreenData();
		return new ScreenData(id, true, false, null, false, s, null, null, -1, -1, 0,
			current == null ? 0 : current.getColorScheme(), 1, null); }

	/**
	 * Mode is "page", "choice", "number" or "confirm"; item, choice and number are used only by
	 * the last three.
	 */
	private static final class View {
		String page, mode, choice; int number; Item item;
		View(String page) { this.page = page; mode = "page"; }
	}

	private class ActionButton extends Button {
		private final int action;
		ActionButton(int x, int y, int w, int h, int a) { super(x, y, w, h); action = a; setLongPressTime(0); }
		/**
		 * Action codes are taken up by execute on the next tick.
		 */
		public void fireEvent() { command = action; }
	}
	/**
	 * setText before init only stores the text. init applies it, and cleanup keeps it, so a label
	 * re-initialized after attach's cleanup shows its text again.
	 */
	private static final class Text extends Label {
		private String text; private boolean ready;
		Text(int x, int y, int w, int h, String value, int font, int baseline) {
			super(x, y, w, h); setWidgetName("germaniumText" + x + "_" + y); text = value;
			setYBaseline(baseline); new LabelRenderer(this).setFonts(FontFactory.getFonts(font));
		}
		public void setText(String value) { text = value; if (ready) super.setText(value); }
		public void init(InitContext context) { String t = text; super.init(context); ready = true; text = t; super.setText(t); }
		public void cleanup() { String t = text; ready = false; super.cleanup(); text = t; }
	}
	/**
	 * Searches the class and then its superclasses for the declared field, makes it accessible,
	 * and throws NoSuchFieldException if none has it.
	 */
	private static java.lang.reflect.Field field(Class c, String n) throws NoSuchFieldException {
		for (Class k = c; k != null; k = k.getSuperclass()) try {
			java.lang.reflect.Field f = k.getDeclaredField(n); f.setAccessible(true); return f;
		} catch (NoSuchFieldException ignored) {}
		throw new NoSuchFieldException(n);
	}
	/**
	 * Cluster mask seen when the choice rows were last built; render compares it with the store's
	 * current mask.
	 */
	private int bootChoiceMask = -2;
}
