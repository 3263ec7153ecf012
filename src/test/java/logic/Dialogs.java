package logic;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

// Plays the user: finds the dialogs that the plug-in shows and answers them from code
final class Dialogs {
    /**
     * The host's calls run here, off the test thread, because they block in modal dialogs that the
     * test thread must answer.
     */
    private static final ExecutorService hostThread = Executors.newCachedThreadPool();

    // Runs a call of the host's that shows dialogs, so that the test can answer them
    static <T> Future<T> start(Callable<T> call) {
        return hostThread.submit(call);
    }

    // Waits up to 30 seconds for the condition
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so 300 polls of 100 ms make the 30 seconds.
        for (int wait = 0; !condition.getAsBoolean(); wait++) {
            if (wait == 300) throw new AssertionError("Waited in vain for " + what);
            Thread.sleep(100);
        }
    }

    // The showing dialog with this title
    static JDialog dialog(String title) throws InterruptedException {
        JDialog[] found = new JDialog[1];
        waitFor("a dialog titled " + title, () -> {
            for (Window window : Window.getWindows()) {
                // If several dialogs match, the last one in getWindows() order is taken.
                if (window.isShowing() && window instanceof JDialog && title.equals(((JDialog) window).getTitle())) {
                    found[0] = (JDialog) window;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    // Answers the option pane of the dialog with this title, as a click on its button would,
    // and returns its message
    static Object answer(String title, int option) throws Exception {
        JOptionPane pane = find(dialog(title), JOptionPane.class, p -> true);
        // Set on the event thread. The pane closes its dialog as a button click would.
        onEdt(() -> pane.setValue(option));
        return pane.getMessage();
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            // Depth-first, so the first match in component order wins. Returns null when nothing
            // matches.
            if (type.isInstance(child) && test.test(type.cast(child))) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    // Clicks a button later on the event thread, for buttons that open a modal dialog
    static void click(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class, b -> text.equals(b.getText()));
        // invokeLater keeps the caller from blocking while the modal dialog that the click opens
        // is showing.
        EventQueue.invokeLater(button::doClick);
    }

    static void onEdt(Runnable action) throws Exception {
        // Blocks until the action has run, after any events queued before it.
        EventQueue.invokeAndWait(action);
    }
}
