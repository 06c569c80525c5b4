/*
 * Exercises the launcher window end to end by acting on its controls and checking files it leaves
 * behind: the emulator log, the backup log, default_platform and the emu-kill, emu-restart and
 * emu-exit control files. openWindow prepares those files, calls main, captures the showing frame
 * and then traps exits. Tests find controls by type order or text on the content pane, act on the
 * event thread through onEdt or click, and read exitStatus, which the security manager sets. The
 * order is load-bearing: test 6 starts a run that test 7 restarts and ends, test 8 starts one that
 * stays counted as running until test 9 ends it, and test 10 leaves one going.
 */
package com;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the one window that main() opens, in stubs/emulator (surefire's working directory) with the
 * stand-ins in stubs/. The controls are static, so the tests share the frame and run in order; a
 * SecurityManager turns each System.exit into a recorded status.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitorFrameTest {
	/**
	 * Each start appends one line here, so line counts measure how many starts happened.
	 */
	static final File LOG = new File("emulator.log");
	static final File BACKUP_LOG = new File("../BASbackup/BASbackup.log");
	/**
	 * Holds the chosen platform name, read at startup and rewritten when the selection changes.
	 */
	static final File DEFAULT = new File("default_platform");
	static final File KILL = new File("emu-kill");
	static final String PORT = "5080";
	/**
	 * The exact line logged for platform bench-rig (test 2), loopback interface (test 3) and PORT
	 * (test 6).
	 */
	static final String START_LINE = "./BAScontrol -build=bench-rig -bac_ip=127.0.0.1 -bac_mask=255.0.0.0 -web_port=" + PORT;
	/**
	 * Volatile because checkExit may run on the event thread or another thread while the test
	 * thread polls it; null means no exit was requested since the last reset.
	 */
	static volatile Integer exitStatus;
	static MonitorFrame frame;
	static JButton start;

	@BeforeAll
	static void openWindow() throws Exception {
		// Deleted so line counts start at zero, since lines() reads a missing file as empty.
		LOG.delete();
		BACKUP_LOG.delete();
		// Written before main so startup preselects demo-board.
		Files.writeString(DEFAULT.toPath(), "demo-board");
		MonitorFrame.main(new String[0]);
		waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof MonitorFrame && f.isShowing()));
		frame = (MonitorFrame) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof MonitorFrame).findFirst().get();
		start = button("Start Emulator");
		// Set only now: EXIT_ON_CLOSE asks checkExit when the frame sets it.
		System.setSecurityManager(new SecurityManager() {
			// Everything except exit is allowed, so only System.exit is blocked.
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkPermission(Permission perm, Object context) {}
			@Override public void checkExit(int status) {
				exitStatus = status;
				// Throwing stops the exit and unwinds the caller; onEdt swallows it.
				throw new SecurityException("exit " + status);
			}
		});
	}

	@AfterAll
	static void stopEmulators() throws IOException {
		System.setSecurityManager(null);
		// Test 10 leaves a run going, so this writes the same file that closing the window and
		// Kill write.
		KILL.createNewFile();
	}

	@Test @Order(1)
	void processRunningFindsOnlyAListedProcess() throws Exception {
		String marker = "0.0" + System.nanoTime();	// sleep adds it to its 30 seconds
		// The unique marker lets only this process match.
		Process sleeper = new ProcessBuilder("sleep", "30", marker).start();
		try {
			waitFor(() -> MonitorFrame.processRunning(marker));
			assertFalse(MonitorFrame.processRunning("absent" + System.nanoTime()));
		} finally {
			sleeper.destroy();
		}
	}

	@Test @Order(2)
	void platformListIsSortedPreselectsTheDefaultAndSavesAChoice() throws Exception {
		JComboBox<?> platforms = nth(JComboBox.class, 0);
		assertEquals(List.of("bench-rig", "demo-board"), items(platforms));
		assertEquals("demo-board", platforms.getSelectedItem());
		// The file is read right after invokeAndWait returns, so the save must happen inside the
		// selection handler.
		onEdt(() -> platforms.setSelectedItem("bench-rig"));
		assertEquals("bench-rig", Files.readString(DEFAULT.toPath()));
	}

	@Test @Order(3)
	void interfaceListShowsTheNetmaskOfTheChosenAddress() throws Exception {
		JComboBox<?> interfaces = nth(JComboBox.class, 1);
		assertTrue(items(interfaces).contains("lo:127.0.0.1"));
		onEdt(() -> interfaces.setSelectedItem("lo:127.0.0.1"));
		// For prefix 8, the first text field must show 255.0.0.0.
		assertEquals("255.0.0.0", nth(JTextField.class, 0).getText());
		assertEquals("255.255.255.0", MonitorFrame.pfxLenToString(24));
		// 20 bits is two full octets plus 11110000, which is 240.
		assertEquals("255.255.240.0", MonitorFrame.pfxLenToString(20));
		assertEquals("255.255.255.255", MonitorFrame.pfxLenToString(32));
	}

	@Test @Order(4)
	void logoShowsTheAboutText() throws Exception {
		JLabel logo = components(JLabel.class).filter(l -> "About".equals(l.getToolTipText())).findFirst().get();
		// invokeLater rather than onEdt, so a dialog that holds the event thread until closed
		// cannot block the test.
		SwingUtilities.invokeLater(() -> logo.dispatchEvent(mouseClick(logo)));
		waitFor(() -> dialog() != null);
		JDialog about = dialog();
		JOptionPane pane = (JOptionPane) about.getContentPane().getComponent(0);
		assertTrue(pane.getMessage().toString().contains("Version 1.0.34.0"));
		// Disposed so dialog() finds no leftover window.
		SwingUtilities.invokeAndWait(about::dispose);
	}

	@Test @Order(5)
	void closingTheWindowWritesEmuKillAndExits() throws Exception {
		// Nothing runs yet, so closing must both write emu-kill and request exit.
		assertTrue(onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING))));
		assertTrue(KILL.exists());
		// Removed so test 8 can check that it is absent.
		KILL.delete();
	}

	@Test @Order(6)
	void startEmulatorRunsItOnceWithTheChosenSettings() throws Exception {
		JTextField port = nth(JTextField.class, 1);
		onEdt(() -> port.setText(PORT));
		startRun();
		assertEquals(List.of(START_LINE), lines(LOG));
		assertEquals("Emulator Running", start.getText());
		assertFalse(nth(JComboBox.class, 0).isEnabled() || nth(JComboBox.class, 1).isEnabled() || port.isEnabled());
		click(start);
		// Gives a second start time to log, if one happened.
		Thread.sleep(1000);
		assertEquals(1, lines(LOG).size());
	}

	@Test @Order(7)
	void monitorRelaunchesOnEmuRestartAndEndsOnEmuExit() throws Exception {
		File restart = new File("emu-restart"), exit = new File("emu-exit");
		restart.createNewFile();
		waitFor(() -> lines(LOG).size() == 2);
		// A relaunch adds -no_browser.
		assertEquals(List.of(START_LINE, START_LINE + " -no_browser"), lines(LOG));
		// The monitor deletes each control file it acts on.
		assertFalse(restart.exists());
		exitStatus = null;
		exit.createNewFile();
		waitFor(() -> exitStatus != null);
		assertFalse(exit.exists());
	}

	@Test @Order(8)
	void killEmulatorWritesEmuKillAndExitsOnlyWhileRunning() throws Exception {
		JButton kill = button("Kill Emulator");
		// With nothing running, Kill neither exits nor writes.
		assertFalse(click(kill));
		assertFalse(KILL.exists());
		startRun();
		assertTrue(click(kill));
		assertTrue(KILL.exists());
	}

	@Test @Order(9)
	void cancelExitsOnlyWhenNothingRuns() throws Exception {
		JButton cancel = button("Cancel");
		// Test 8's run still counts as running, so Cancel does nothing until emu-exit ends it.
		assertFalse(click(cancel));
		exitStatus = null;
		new File("emu-exit").createNewFile();
		waitFor(() -> exitStatus != null);
		assertTrue(click(cancel));
	}

	@Test @Order(10)
	void basBackupRunsTheBackupToolOnlyWhileRunning() throws Exception {
		JButton backup = button("BASbackup");
		// With nothing running this must not run the tool; the one-line check below proves that.
		click(backup);
		startRun();
		click(backup);
		waitFor(() -> BACKUP_LOG.exists());	// logged after its console output, as in startRun
		Thread.sleep(1000);
		assertEquals(List.of("ip=127.0.0.1:" + PORT), lines(BACKUP_LOG));
	}

	/**
	 * Clicks Start and waits until the emulator stand-in has logged one more start. It logs after
	 * writing over a pipe's 64 KiB of console output, so a start blocked on an unread pipe fails here.
	 */
	static void startRun() throws Exception {
		int starts = lines(LOG).size();
		click(start);
		waitFor(() -> lines(LOG).size() == starts + 1);
	}

	/** Runs the action on the event thread; true when it asked the JVM to exit. */
	static boolean onEdt(Runnable action) throws Exception {
		// Reset so only an exit during this action counts.
		exitStatus = null;
		try {
			SwingUtilities.invokeAndWait(action);
		} catch (InvocationTargetException e) {
			// checkExit's exception arrives wrapped; anything else is a real failure.
			if (!(e.getCause() instanceof SecurityException)) throw e;
		}
		return exitStatus != null;
	}

	static boolean click(Component c) throws Exception {
		return onEdt(() -> c.dispatchEvent(mouseClick(c)));
	}

	static MouseEvent mouseClick(Component c) {
		// A bare MOUSE_CLICKED at (5,5) reaches mouse listeners but does not press a button's
		// model, so these tests rely on handlers registered as mouse listeners.
		return new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1);
	}

	static <T> Stream<T> components(Class<T> type) {
		// Only direct children count, in the order they were added, so nth indexes follow that
		// order.
		return Arrays.stream(frame.getContentPane().getComponents()).filter(type::isInstance).map(type::cast);
	}

	static JButton button(String text) {
		// If no button has this text, get throws NoSuchElementException.
		return components(JButton.class).filter(b -> b.getText().equals(text)).findFirst().get();
	}

	static <T> T nth(Class<T> type, int n) {
		return components(type).skip(n).findFirst().get();
	}

	static List<Object> items(JComboBox<?> box) {
		return IntStream.range(0, box.getItemCount()).mapToObj(box::getItemAt).collect(Collectors.toList());
	}

	static JDialog dialog() {
		// Returns the first showing dialog, or null when none is up.
		return (JDialog) Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog && w.isShowing())
				.findFirst().orElse(null);
	}

	static List<String> lines(File f) {
		try {
			return f.exists() ? Files.readAllLines(f.toPath()) : List.of();
		} catch (IOException e) {
			// Wrapped as unchecked so lines() can be called inside BooleanSupplier lambdas.
			throw new UncheckedIOException(e);
		}
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart, which is about 10 seconds.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(100);
		// Checked once more so that a timeout fails the test.
		assertTrue(done.getAsBoolean());
	}
}
