/*
 * Drives MainJFrame from the test thread. get reads its private component fields by name through
 * reflection, and every read or change of a component runs on the Swing event thread through
 * onEdt. Clicks are posted without waiting, because a click may open a modal dialog that would
 * block; dialog and chooser then poll for that dialog and answer it. Every wait goes through poll
 * and fails with an AssertionError after 30 s.
 */
package Control;

import Hid.LoggerFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

/** The main window as Control.Main opens it, driven as a person would: buttons, fields, dialogs. */
class Window {

    final MainJFrame frame;

    private Window(MainJFrame frame) {
        this.frame = frame;
    }

    /**
     * Main.main only posts the frame's creation, so start polls for a visible MainJFrame. A frame
     * left open earlier would be found instead, which close prevents.
     */
    static Window start() throws Exception {
        Main.main(new String[0]);
        return poll(() -> {
            for (Frame f : Frame.getFrames())
                if (f instanceof MainJFrame && f.isVisible())
                    return new Window((MainJFrame) f);
            return null;
        }, "main window did not open");
    }

    Window connect() throws Exception {
        click("ConnectButton");
        // Connect has succeeded when the button reads Connected!; a failed connect makes this wait
        // time out.
        waitFor(() -> text("ConnectButton").equals("Connected!"));
        return this;
    }

    /** A component field of MainJFrame. */
    @SuppressWarnings("unchecked")
    <T> T get(String name) throws Exception {
        // Throws NoSuchFieldException for a name MainJFrame doesn't declare. A wrong T shows up as
        // a ClassCastException at the caller's assignment.
        Field field = MainJFrame.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(frame);
    }

    String text(String name) throws Exception {
        Object c = get(name);
        // Anything that is neither a label nor a button is taken as a text component.
        return onEdt(() -> c instanceof JLabel ? ((JLabel) c).getText()
                : c instanceof AbstractButton ? ((AbstractButton) c).getText() : ((JTextComponent) c).getText());
    }

    boolean enabled(String name) throws Exception {
        Component c = get(name);
        return onEdt(c::isEnabled);
    }

    boolean visible(String name) throws Exception {
        Component c = get(name);
        return onEdt(c::isVisible);
    }

    void type(String name, String text) throws Exception {
        JTextComponent c = get(name);
        onEdt(() -> {
            c.setText(text);
            return null;
        });
    }

    /** Clicks without waiting, since the click may open a modal dialog. */
    void click(String name) throws Exception {
        AbstractButton b = get(name);
        SwingUtilities.invokeLater(b::doClick);
    }

    /** Waits for a message dialog, makes the given edits to the logger's file, answers OK and returns its message. */
    String dialog(String... loggerEdits) throws Exception {
        Dialog d = waitForDialog(JOptionPane.class);
        JOptionPane pane = find(d, JOptionPane.class);
        // Edits are made while the dialog is up, so the application sees them once OK releases it.
        LoggerFile.set(loggerEdits);
        onEdt(() -> {
            // Setting the value closes a JOptionPane's dialog as if OK were pressed.
            pane.setValue(JOptionPane.OK_OPTION);
            return null;
        });
        // Waiting for it to close keeps the next dialog lookup from finding this one again.
        waitFor(() -> !d.isVisible());
        return String.valueOf(pane.getMessage());
    }

    JFileChooser chooser() throws Exception {
        return find(waitForDialog(JFileChooser.class), JFileChooser.class);
    }

    void close() throws Exception {
        // Cancelled without interrupting, so the live-clock worker stops before the windows go.
        SwingWorker<?, ?> timeworker = get("timeworker");
        if (timeworker != null)
            timeworker.cancel(false);
        onEdt(() -> {
            // Disposes every window, including dialogs a failed test left open.
            for (java.awt.Window w : java.awt.Window.getWindows())
                w.dispose();
            return null;
        });
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // Must not be called on the event thread: the task would queue behind the caller and get
        // would time out. Exceptions from the call arrive wrapped in ExecutionException.
        SwingUtilities.invokeLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // false maps to null, so poll keeps trying.
        poll(() -> condition.call() ? true : null, "timed out waiting");
    }

    private Dialog waitForDialog(Class<? extends Component> content) throws Exception {
        return poll(() -> {
            for (java.awt.Window w : java.awt.Window.getWindows())
                if (w instanceof Dialog && w.isVisible() && find((Container) w, content) != null)
                    return (Dialog) w;
            return null;
        }, "no dialog opened");
    }

    /** Polls for up to 30 s until the search finds something. */
    private static <T> T poll(Callable<T> search, String failure) throws Exception {
        // Tries at once, then every 50 ms until 30 s have passed.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            T found = search.call();
            if (found != null)
                return found;
        }
        throw new AssertionError(failure);
    }

    private static <T> T find(Container c, Class<T> type) {
        // Depth first; returns the first match in component order, or null.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
}
