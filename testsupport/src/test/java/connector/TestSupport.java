package connector;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Comparator;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.text.JTextComponent;

/**
 * Shared by both connectors' tests (each module adds this folder as a test source). The program runs
 * in this JVM, started by surefire in its own working folder (./SystemXML, ./cert, ./komunikace);
 * System.exit called by the program is trapped, the dialogs it shows are read and closed here.
 */
class TestSupport {

    /**
     * Absolute, because this path is written into the setup as the communication folder.
     */
    static final File COMMUNICATE = new File("komunikace").getAbsoluteFile();
    /**
     * One folder above the working folder, so both modules share certificates made once.
     */
    static final File CERTS = new File("../certs").getAbsoluteFile();
    static final String PASSW = "heslo";

    /** System.exit called by the program. */
    static class Exit extends Error {
        final int status;

        Exit(int status) {
            super("System.exit(" + status + ")");
            this.status = status;
        }
    }

    static {
        // only the program's own System.exit is trapped; surefire's may end the JVM
        System.setSecurityManager(new SecurityManager() {
            // Every other permission is granted, and only exits are checked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The first frame outside java.* and this class decides. A connector.* caller is
                // thrown as Exit, and any other caller, such as surefire, exits normally.
                for (StackTraceElement frame : new Throwable().getStackTrace()) {
                    String name = frame.getClassName();
                    if (!name.startsWith("java.") && !name.startsWith(TestSupport.class.getName())) {
                        if (name.startsWith("connector.")) {
                            throw new Exit(status);
                        }
                        return;
                    }
                }
            }
        });
    }

    /** Empty working folder, no window open, no reply shown yet. */
    static void fresh() throws Exception {
        reset();
        for (String dir : new String[] {"SystemXML", "cert", COMMUNICATE.getPath()}) {
            File folder = new File(dir);
            if (folder.exists()) {
                try (Stream<java.nio.file.Path> paths = Files.walk(folder.toPath())) {
                    // Deepest paths first, so each folder is empty by the time it is deleted.
                    paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
        }
        new File("SystemXML").mkdirs();
        COMMUNICATE.mkdirs();
    }

    /** No window open, no reply shown yet: the program can be run again. */
    static void reset() throws Exception {
        // Disposed on the event thread and waited for, so no window is still closing when the next
        // run starts.
        EventQueue.invokeAndWait(() -> Stream.of(Window.getWindows()).forEach(Window::dispose));
        // REPLY_EXIST is private and static, hence reflection with a null owner.
        Field replyExist = FullReplyDialog.class.getDeclaredField("REPLY_EXIST");
        replyExist.setAccessible(true);
        replyExist.set(null, false);
        FullReplyDialog.OLD_DIALOG = null;
    }

    /** Runs the connector as the practice software calls it: the status it exits with, or null. */
    static Integer run(String... args) {
        try {
            // Any error other than Exit reaches the test unchanged.
            Connector.main(args);
            return null;
        } catch (Exit exit) {
            return exit.status;
        }
    }

    /** The texts of the next reply dialog, which is then closed. */
    static String dialog() throws Exception {
        Window dialog = window(w -> w instanceof FullReplyDialog || w instanceof ShortReplyDialog);
        String texts = texts(dialog);
        EventQueue.invokeAndWait(dialog::dispose);
        return texts;
    }

    /** No reply dialog comes up. */
    static void noDialog() throws Exception {
        // With no event to wait for, a dialog is given one second, then the event queue is
        // drained.
        Thread.sleep(1000);
        EventQueue.invokeAndWait(() -> { });
        for (Window w : Window.getWindows()) {
            assertFalse(w.isShowing() && (w instanceof FullReplyDialog || w instanceof ShortReplyDialog), texts(w));
        }
    }

    /** Waits for a shown window. */
    static Window window(Predicate<Window> which) throws Exception {
        // 300 tries of 50 ms give about 15 seconds before the test fails.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (w.isShowing() && which.test(w)) {
                    return w;
                }
            }
            Thread.sleep(50);
        }
        return fail("no window shown");
    }

    /** All label, button and text field texts of a window. */
    static String texts(Component component) {
        StringBuilder texts = new StringBuilder();
        if (component instanceof JLabel) {
            texts.append(((JLabel) component).getText()).append('\n');
        } else if (component instanceof JTextComponent) {
            texts.append(((JTextComponent) component).getText()).append('\n');
        } else if (component instanceof AbstractButton) {
            texts.append(((AbstractButton) component).getText()).append('\n');
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                texts.append(texts(child));
            }
        }
        return texts.toString();
    }

    /** A private field of a form. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Presses the button as the keyboard does: the status the program exits with, or null. */
    static Integer click(AbstractButton button) throws Exception {
        try {
            // doClick runs on the event thread. An Exit thrown by its listener comes back as the
            // cause of InvocationTargetException.
            EventQueue.invokeAndWait(button::doClick);
            return null;
        } catch (InvocationTargetException e) {
            return ((Exit) e.getCause()).status;
        }
    }

    /** Picks the file in the file chooser shown and types its password in the dialog that follows. */
    static void choose(File file, String password) throws Exception {
        JFileChooser chooser = find(window(w -> find(w, JFileChooser.class) != null), JFileChooser.class);
        EventQueue.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        Window dialog = window(w -> find(w, JPasswordField.class) != null);
        EventQueue.invokeAndWait(() -> {
            find(dialog, JPasswordField.class).setText(password);
            // Setting the value closes the option pane as if OK were pressed.
            find(dialog, JOptionPane.class).setValue(JOptionPane.OK_OPTION);
        });
    }

    /** The first component of that type in a window. */
    static <T> T find(Component component, Class<T> type) {
        if (type.isInstance(component)) {
            return type.cast(component);
        }
        for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
            T found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of a file of the communication folder. */
    static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(COMMUNICATE, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Writes a file of the communication folder. */
    static void write(String name, String text) throws Exception {
        Files.write(new File(COMMUNICATE, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** The certificates of stubs/make-certs.sh, made once for all test classes. */
    static File certs() throws Exception {
        // Only expiring.pfx is checked, so the script runs again whenever that file is missing.
        if (!new File(CERTS, "expiring.pfx").exists()) {
            // stubs.dir is a system property that must be set for the test run, and sh must be on
            // the path.
            Process make = new ProcessBuilder("sh", new File(System.getProperty("stubs.dir"), "make-certs.sh").getPath(),
                    CERTS.getPath()).inheritIO().start();
            if (make.waitFor() != 0) {
                fail("make-certs.sh failed");
            }
        }
        return CERTS;
    }

    /** Starts a stand-in of stubs/ on a free port of localhost: its base URL. */
    static String stub(String name, String... args) throws Exception {
        // Port 0 lets the server pick a free port. Then come the key store and its password, then
        // the extra arguments.
        String[] command = Stream.concat(Stream.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(System.getProperty("stubs.dir"), name + ".java").getPath(),
                "0", new File(certs(), "server.p12").getPath(), "changeit"), Stream.of(args)).toArray(String[]::new);
        Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The server process is destroyed when this JVM shuts down.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        return line.substring(line.indexOf("https://"));
    }
}
