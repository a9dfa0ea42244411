import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet frame the game stands on: a full-screen canvas, a loop thread that delivers the
 * queued events, ticks the game and repaints it about 28 times a second.
 *
 * <p>Events reach the game as {@code onKey(raw, 0)} for a key press, {@code onKey(raw, 1)} for a
 * release and {@code onKey(command, 3)} for a softkey whose side shows a command (see
 * {@link Platform#startTransition(int, int)}). Lifecycle: {@code onLifecycle(2)} at the first
 * start, {@code 0} when hidden or paused, {@code 1} when shown again. All of them are delivered in
 * the loop thread.</p>
 */
public abstract class AppHolder extends MIDlet implements Runnable {
    private static AppHolder instance;
    /**
     * Target frame length: the loop sleeps what is left of 35 ms, which gives about 28 frames a
     * second while frames stay short.
     */
    private static final int FRAME_MS = 35;

    public boolean exitRequested;
    private Screen canvas;
    private Thread loop;
    // Pairs of (value, type); type -1 is a lifecycle event.
    private final Vector events = new Vector();
    private boolean active;
    private long lastFrame;
    private int delta;

    protected AppHolder() {
        instance = this;
    }

    public static AppHolder getInstance() {
        return instance;
    }

    public abstract Menu createPage();

    public abstract void onKey(int key, int type);

    public abstract void onLifecycle(int type);

    public abstract String[][] getMenuLabels();

    public abstract String describeInt(int value);

    public abstract void tick(int delta);

    public abstract void drawScreen(Graphics g);

    /** Milliseconds of the current frame. */
    public int getDelta() {
        return delta;
    }

    /** Restarts the frame clock, so time spent loading does not count as one long frame. */
    public void restart() {
        lastFrame = System.currentTimeMillis();
        delta = 0;
    }

    final Canvas getCanvas() {
        return canvas;
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new Screen();
            canvas.setFullScreenMode(true);
            // The first-start event is queued before active is set, and active is set before the
            // canvas is shown. A showNotify that this triggers then finds nothing changed and
            // queues no resume event.
            queue(2, -1);
            active = true;
            Display.getDisplay(this).setCurrent(canvas);
            loop = new Thread(this);
            loop.start();
        } else {
            if (Display.getDisplay(this).getCurrent() != canvas) {
                Display.getDisplay(this).setCurrent(canvas);
            }
            setActive(true);
        }
    }

    public void pauseApp() {
        setActive(false);
    }

    public void destroyApp(boolean unconditional) {
        // This only ends the loop at its next check. notifyDestroyed is called only when the game
        // has set exitRequested.
        loop = null;
    }

    private void setActive(boolean shown) {
        // Hide and pause, show and resume come in pairs from the host; each change is told once.
        if (active != shown) {
            active = shown;
            queue(shown ? 1 : 0, -1);
        }
    }

    private void queue(int value, int type) {
        synchronized (events) {
            events.addElement(new int[]{value, type});
        }
    }

    /** Drops the key events not yet delivered. */
    void clearKeys() {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                // Type -1 entries are lifecycle events and stay queued.
                if (((int[]) events.elementAt(i))[1] >= 0) {
                    events.removeElementAt(i);
                }
            }
        }
    }

    public void run() {
        restart();
        while (loop != null && !exitRequested) {
            long now = System.currentTimeMillis();
            int elapsed = (int) (now - lastFrame);
            lastFrame = now;
            frame(elapsed);
            // The frame's own time comes off the 35 ms. For example, a 20 ms frame sleeps 15 ms,
            // and a 40 ms frame still sleeps 5 ms.
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
        if (exitRequested) {
            Platform.stopMusic();
            notifyDestroyed();
        }
    }

    /** One frame: the queued events, a tick of {@code elapsed} ms and a repaint. */
    void frame(int elapsed) {
        delta = elapsed;
        while (true) {
            int[] event;
            // Each event is taken under the lock but handled outside it, so the canvas's key
            // callbacks are not held up. Events queued meanwhile are delivered in this same frame.
            synchronized (events) {
                if (events.isEmpty()) {
                    break;
                }
                event = (int[]) events.elementAt(0);
                events.removeElementAt(0);
            }
            if (event[1] < 0) {
                onLifecycle(event[0]);
            } else {
                onKey(event[0], event[1]);
            }
        }
        // While the app is hidden or paused, events still come through, but the game is neither
        // ticked nor drawn.
        if (active) {
            tick(delta);
            canvas.repaint();
            // Forces the paint to finish, so drawScreen is done before the next tick.
            canvas.serviceRepaints();
        }
    }

    private final class Screen extends Canvas {
        protected void paint(Graphics g) {
            drawScreen(g);
            Platform.drawOverlay(g);
        }

        protected void keyPressed(int keyCode) {
            // The left (-6, side 0) and right (-7, side 1) softkeys send the command their side
            // shows, or nothing. Their releases are never queued.
            if (keyCode == -6 || keyCode == -7) {
                int command = Platform.getShownCommand(keyCode == -6 ? 0 : 1);
                if (command >= 0) {
                    queue(command, 3);
                }
            } else {
                queue(keyCode, 0);
            }
        }

        protected void keyReleased(int keyCode) {
            if (keyCode != -6 && keyCode != -7) {
                queue(keyCode, 1);
            }
        }

        protected void hideNotify() {
            setActive(false);
        }

        protected void showNotify() {
            setActive(true);
        }
    }
}
