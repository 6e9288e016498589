/*
 * Runs a two-pane help and rules screen. The left window lists topic buttons built from parsed
 * script files. Picking one schedules showWindow, which fills the right window with that topic's
 * text and image thumbnails and clears the left window's scrollable flag. That flag is the shared
 * mode switch: the back button, arrow keys, toHelp and toRule act on the list while it is true and
 * on the detail pane otherwise. onActivate opens help or rules according to the constructor flag,
 * and waitTime blocks topic opening for the first frames after activation.
 */
package syronor.togabito.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener;
import syronor.togabito.KeyAdapter;
import syronor.togabito.ModelBase;
import syronor.togabito.NovelGameActivity;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.Texture;
import syronor.togabito.ViewController;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.ScrollBar;

public class HelpModel extends ModelBase {
    private Button back;
    private KeyAdapter leftKeyAdapter, rightKeyAdapter;
    Button ruleButton, helpButton;
    Window leftWindow, rightWindow;
    private Script script;
    /**
     * Y coordinate for the next topic button; toHelp and toRule reset it to 280, and each
     * addTopicButton advances it by 70, so after building it also measures the list height.
     */
    private int helpY = 250;
    /**
     * First and last topic buttons added since the last reset, used to join both ends of the list
     * to the tab buttons for key navigation.
     */
    private Button first, last;
    private String lastLabel;
    private ArrayList<String> label;
    /**
     * Counts down once per frame; showWindow refuses to open a topic while it is above zero.
     */
    int waitTime;
    private boolean isHelp;
    /**
     * Only toRule creates this bar; the next toHelp or toRule removes it.
     */
    ScrollBar leftScrollBar;

    public HelpModel(Context c, ViewController controller, boolean isHelp) {
        super(c, controller);
        this.isHelp = isHelp;
    }

    @Override
    public void onInitialize() {
        script = new Script(context);
        label = new ArrayList<>();
        leftWindow = new Window(context, controller);
        leftWindow.bound = new RectF(0, 170, 650, 570);
        addLeafModel(leftWindow);
        {
            helpButton = new Button(40, 120, Resource.texture("b14_off"), 120) {
                @Override
                public void onClicked() {
                    toHelp();
                    super.onClicked();
                }
            };
            leftWindow.add(helpButton);
        }
        // The rules tab exists only once global flag 2 is set, so ruleButton may stay null and
        // later code checks for that.
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 2)) {
            ruleButton = new Button(160, 120, Resource.texture("b13_off"), 120) {
                @Override
                public void onClicked() {
                    toRule();
                    super.onClicked();
                }
            };
            leftWindow.add(ruleButton);
        }
        leftWindow.add(new Sprite(0, 120, Resource.texture("x12"), 30));
        {
            leftWindow.add(new Sprite(0, 160, Resource.texture("x12_top"), 100));
            leftWindow.add(new Sprite(0, 540, Resource.texture("x12_bottom"), 100));
        }
        // This bar is not stored in leftScrollBar, so toHelp and toRule never remove it.
        add(new ScrollBar(578, 126, -1, 508, null, 110, leftWindow, false, leftWindow.yMin));
        rightWindow = new Window(context, controller);
        rightWindow.bound = new RectF(0, 30, ViewController.SCREEN_WIDTH, 550);
        addLeafModel(rightWindow);
        // A zero-distance scroll just reapplies positions and clipping to whatever sprites are
        // present.
        rightWindow.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
        add(back = new Button(20, 20, Resource.texture("b01_off"), 30) {
            @Override
            public void onReleased() {
                // While the list is active, back leaves the scene; while a topic is open, it
                // closes the detail pane and unlocks the list instead.
                if (leftWindow.scrollable) {
                    controller.returnScene();
                } else {
                    rightWindow.clear();
                    leftWindow.scrollable = true;
                }
                super.onReleased();
            }
        });
        back.setPressedImage(Resource.texture("b01_on"));
        Sprite titleBack = new Sprite(0, 0, Resource.texture("title_back"), 0) {
            @Override
            public void internalFrame() {
                // Alpha pulses between 0 and 0.5, repeating about every 157 frames (pi / 0.02).
                setAlpha((float) Math.abs(Math.sin(0.02 * currentFrame) * 0.5));
                super.internalFrame();
            }
        };
        add(titleBack);
        leftKeyAdapter = new KeyAdapter();
        leftWindow.add(leftKeyAdapter);
        rightKeyAdapter = new KeyAdapter();
        rightWindow.add(rightKeyAdapter);
        super.onInitialize();
    }

    @Override
    public void internalFrame() {
        // It may keep going negative; only the greater-than-zero check matters.
        waitTime--;
        super.internalFrame();
    }

    void toHelp() {
        // Ignored while a topic is open, so the list cannot be rebuilt under the detail pane.
        if (leftWindow.scrollable) {
            leftKeyAdapter.clear();
            first = null;
            label.clear();
            helpY = 280;
            leftWindow.clearScrollSprite();
            if (leftScrollBar != null) leftScrollBar.remove();
            ArrayList<String> array;
            // Any package name containing "htv" selects the alternate help file.
            if (NovelGameActivity.getContext().getPackageName().contains("htv")) {
                array = script.openFile("help_00_htv");
            } else array = script.openFile("help_00");
            script.parceData(array);
            for (String str : script.labelTitle) {
                label.add(str);
                addTopicButton(str);
            }
            // Lets the list scroll up by however far it extends past 520; five topics end with
            // helpY 630, giving yMin -110.
            leftWindow.yMin = -helpY + 520;
            leftWindow.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
            if (helpButton != null) {
                helpButton.setTextureAuto(Resource.texture("b14_off"));
            }
            if (ruleButton != null) {
                ruleButton.setTextureAuto(Resource.texture("b13_on"));
            }
            // These calls and the two setWithButton calls below link both tabs to the first and
            // last topics, so up from the first topic and down from the last both reach
            // helpButton.
            leftKeyAdapter.add(helpButton, last, first, ruleButton, ruleButton);
            leftKeyAdapter.add(ruleButton, last, first, helpButton, helpButton);
            leftKeyAdapter.setWithButton(first, IArrowKeyListener.Direction.UPKEY, helpButton);
            leftKeyAdapter.setWithButton(last, IArrowKeyListener.Direction.DOWNKEY, helpButton);
            leftKeyAdapter.setReverseOrder();
            leftKeyAdapter.setFirst(helpButton);
        }
    }

    void toRule() {
        if (leftWindow.scrollable) {
            leftKeyAdapter.clear();
            first = null;
            label.clear();
            helpY = 280;
            leftWindow.clearScrollSprite();
            if (leftScrollBar != null) leftScrollBar.remove();
            // Rules come from two files joined into one list before parsing.
            ArrayList<String> array = script.openFile("help_01");
            array.addAll(script.openFile("help_02"));
            script.parceData(array);
            for (String str : script.labelTitle) {
                boolean visible = true;
                try {
                    // An entry whose first line is a flag directive stays hidden until that global flag is set
                    String next = script.parcedData.get(script.labelList.get(str) + 1);
                    if (next.startsWith("#")) {
                        // The flag number is the single character at index 2, so only flags 0 to 9
                        // can be named; a malformed line throws into the catch below and the topic
                        // is skipped.
                        int num = Integer.parseInt(next.substring(2, 3));
                        if (!FlagManager.get(FlagManager.FlagType.GLOBAL, num)) {
                            visible = false;
                        }
                    }
                    if (visible) {
                        addTopicButton(str);
                        // Only visible topics go into label, so left/right paging never reaches a
                        // hidden entry.
                        label.add(str);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Allows 40 pixels less room than help; six visible topics end at helpY 700, giving
            // yMin -220.
            leftWindow.yMin = -helpY + 480;
            leftScrollBar = new ScrollBar(584, 160, 0, 450, null, 120, leftWindow, false, -leftWindow.yMin);
            leftWindow.add(leftScrollBar);
            // Assigning bar makes Window.onScroll move this bar along with the list.
            leftWindow.bar = leftScrollBar;
            leftWindow.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
            if (helpButton != null) {
                helpButton.setTextureAuto(Resource.texture("b14_on"));
            }
            if (ruleButton != null) {
                ruleButton.setTextureAuto(Resource.texture("b13_off"));
            }
            leftKeyAdapter.add(helpButton, last, first, ruleButton, ruleButton);
            leftKeyAdapter.add(ruleButton, last, first, helpButton, helpButton);
            leftKeyAdapter.setWithButton(first, IArrowKeyListener.Direction.UPKEY, helpButton);
            leftKeyAdapter.setWithButton(last, IArrowKeyListener.Direction.DOWNKEY, helpButton);
            leftKeyAdapter.setReverseOrder();
            leftKeyAdapter.setFirst(helpButton);
        }
    }

    @Override
    public void onActivate() {
        if (isHelp) {
            toHelp();
        } else toRule();
        // Set after toHelp or toRule so that ten frames pass before any topic can open.
        waitTime = 10;
        super.onActivate();
    }

    private Button addTopicButton(String label) {
        // Each topic button is added after the current last one in the key chain, and its release
        // schedules showWindow as a controller task instead of calling it directly.
        Button btn = new Button(Resource.textSprite(50, helpY, 50, label, 32, Color.WHITE)) {
            @Override
            public void onReleased() {
                controller.addTask(controller.new SimpleTask(0) {
                    @Override
                    public void run(Object self) {
                        showWindow(label);
                    }
                });
                super.onReleased();
            }
        };
        if (first == null) {
            first = btn;
        }
        leftKeyAdapter.add(btn, last, null, null, null);
        last = btn;
        leftWindow.addScrollSprite(btn);
        helpY += 70;
        return btn;
    }

    private void showWindow(final String label) {
        // Ignored during the start-up wait or while another topic is already open.
        if (waitTime > 0 || !leftWindow.scrollable) return;
        if (label.equals("")) {
            leftWindow.scrollable = true;
            rightWindow.clear();
        }
        // Kept so left and right arrow keys can page from the topic now shown.
        lastLabel = label;
        rightWindow.clearScrollSprite();
        rightWindow.add(new Sprite(250, 20, Resource.texture("x13"), 60));
        {
            rightWindow.add(new Sprite(250, 84, Resource.texture("x13_top"), 100));
            rightWindow.add(new Sprite(250, 490, Resource.texture("x13_bottom"), 100));
        }
        rightWindow.bound = new RectF(250, 100, 900, 540);
        ArrayList<String> array = getScriptText(label);
        // Text lines start at y 230 and are spaced 30 apart.
        int lineY = 230;
        for (String str : array) {
            // A line starting with "*" names a texture, which is shown at 40% scale against x 868
            // and added as a plain child, so it does not scroll with the text.
            if (str.startsWith("*")) {
                final Texture t = Resource.texture(str.substring(1));
                final Button popup = new Button(868 - t.getWidth() * 0.4, 100, t, 100) {
                    @Override
                    public void onClicked() {
                        // Toggle between thumbnail and full size
                        if (scaleValueX < 0.5) {
                            scaleValueX = 1.0;
                            scaleValueY = 1.0;
                            // Each toggle shifts x by 0.6 of the width, the gap between the two
                            // scales, in the opposite direction to the other branch.
                            x -= width * 0.6f;
                        } else {
                            scaleValueX = 0.4f;
                            scaleValueY = 0.4f;
                            x += width * 0.6f;
                        }
                        super.onClicked();
                    }
                };
                popup.scaleValueX = 0.4f;
                popup.scaleValueY = 0.4f;
                rightWindow.add(popup);
                continue;
            }
            rightWindow.addScrollSprite(Resource.textSprite(300, lineY, 65, str, 30, Color.WHITE));
            lineY += 30;
        }
        // Locks the list; from here on its onScroll ignores input and keys go to the detail pane.
        leftWindow.scrollable = false;
        // Scrolling is allowed only for text below 540: 15 lines end at lineY 680, giving yMin -140.
        if (lineY > 540) {
            rightWindow.yMin = -(lineY - 540);
        } else
            rightWindow.yMin = 0;
        // Text can only move upward from its laid-out place.
        rightWindow.yMax = 0;
        if (rightWindow.bar != null) rightWindow.bar.remove();
        // The previous bar is removed first, so only one detail bar exists at a time.
        ScrollBar sc = new ScrollBar(878, 86, 0, 474, null, 110, rightWindow, false, lineY);
        rightWindow.add(sc);
        rightWindow.bar = sc;
        rightWindow.onScroll(0, 0, 0, 0, 0, 0, 0, 0);
        Button right = new Button(754, 20, Resource.texture("b15_r_off"), 110) {
            @Override
            public void onClicked() {
                super.onClicked();
                nextWindow(label, 1);
            }
        };
        rightWindow.add(right);
        // Widens and heightens the arrow's touch area.
        right.hitScaleValueX = 3;
        right.offsetX = right.width;
        right.hitScaleValueY = 2;
        Button left = new Button(216, 20, Resource.texture("b15_l_off"), 110) {
            @Override
            public void onClicked() {
                super.onClicked();
                nextWindow(label, -1);
            }
        };
        rightWindow.add(left);
        left.hitScaleValueX = 3;
        left.offsetX = left.width;
        left.hitScaleValueY = 2;
        Sprite titleText = Resource.splitTextSprite(350, 20, 120, label, 28, Color.WHITE, 450, 64, true);
        rightWindow.add(titleText);
        // The translucent black layer is scaled 37 by 33 and added last of all the pane's sprites.
        Button black = new Button(0, 120, Resource.texture("black"), 0);
        black.setAlpha(0.6f);
        black.scaleValueX = 37;
        black.scaleValueY = 33;
        rightWindow.add(black);
    }

    private void nextWindow(String current, int sub) {
        // If current is not in label, index ends at label.size().
        int index = 0;
        for (String str : label) {
            if (str.equals(current)) {
                break;
            }
            index++;
        }
        // Paging forward past the end wraps to the first topic; with four topics, index 3 plus 1
        // exceeds 3, so next is 0.
        if (index + sub > label.size() - 1) {
            index = 0;
            sub = 0;
        }
        // Paging back from the first topic sets index to size and sub to -1, landing on the last
        // topic; with four topics, next is 3.
        if (index + sub < 0) {
            index = label.size();
            sub = -1;
        }
        final int next = index + sub;
        controller.addTask(controller.new SimpleTask(0) {
            @Override
            public void run(Object self) {
                rightWindow.clear();
                // The pane is closed and the list unlocked first, so the guard in showWindow lets
                // the next topic open; an empty label list shows nothing.
                leftWindow.scrollable = true;
                if (label.size() > next && next >= 0) {
                    showWindow(label.get(next));
                }
            }
        });
    }

    /**
     * Collects lines after the label until the next "#L" line, the end of the data, or an "#F"
     * line whose global flag is unset; "#F" lines with a set flag and "//" lines are left out, and
     * an unknown label gives an empty list.
     */
    private ArrayList<String> getScriptText(final String label) {
        ArrayList<String> array = new ArrayList<>();
        if (script.labelList.containsKey(label)) {
            int index = script.labelList.get(label);
            while (true) {
                index++;
                if (index >= script.parcedData.size()) return array;
                String str = script.parcedData.get(index);
                if (str.startsWith("#L")) return array;
                else if (str.startsWith("#F")) {
                    int num = Integer.parseInt(str.substring(2, 3));
                    if (!FlagManager.get(FlagManager.FlagType.GLOBAL, num)) {
                        return array;
                    }
                } else if (!str.startsWith("//")) array.add(str);
            }
        }
        return array;
    }

    @Override
    public void onBackKey() {
        super.onBackKey();
        // The back key acts exactly like releasing the on-screen back button.
        if (back != null) back.onReleased();
    }

    @Override
    public void onArrowKey(IArrowKeyListener.Direction direction) {
        if (leftWindow.scrollable) {
            // In list mode the new selection is scrolled to the centre of the left window.
            leftKeyAdapter.onArrowKey(direction);
            if (leftKeyAdapter.getSelect() != null) {
                leftWindow.scrollToSprite(leftKeyAdapter.getSelect());
                leftKeyAdapter.selectFrame();
            }
        } else {
            rightKeyAdapter.onArrowKey(direction);
            if (direction == IArrowKeyListener.Direction.DOWNKEY) {
                // A distance of 20 lowers scrollY by 20, moving the text up, within the yMin and
                // yMax limits.
                rightWindow.onScroll(0, 0, 0, 0, 0, 20, 0, 0);
            } else if (direction == IArrowKeyListener.Direction.UPKEY) {
                rightWindow.onScroll(0, 0, 0, 0, 0, -20, 0, 0);
            } else if (direction == IArrowKeyListener.Direction.LEFTKEY) {
                nextWindow(lastLabel, -1);
            } else if (direction == IArrowKeyListener.Direction.RIGHTKEY) {
                nextWindow(lastLabel, 1);
            }
        }
        super.onArrowKey(direction);
    }

    @Override
    public void onCenterKey() {
        // Both adapters receive the centre key whichever pane is active.
        leftKeyAdapter.onCenterKey();
        rightKeyAdapter.onCenterKey();
        super.onCenterKey();
    }

    /**
     * Scrolls a set of registered sprites vertically between yMin and yMax, hiding and disabling
     * any whose position falls outside bound, and refusing all scrolling while scrollable is
     * false.
     */
    class Window extends ModelBase implements ScrollBar.Scrollable {
        ScrollBar bar;
        int yMin;
        int yMax;
        int scrollY;
        CopyOnWriteArrayList<Sprite> scrollSprite;
        RectF bound;
        boolean scrollable;

        public Window(Context c, ViewController controller) {
            super(c, controller);
            scrollSprite = new CopyOnWriteArrayList<>();
            bound = new RectF(0, 200, 200, 600);
            scrollable = true;
        }

        @Override
        public void onScroll(float sx, float sy, float ex, float ey, float distanceX, float distanceY, float canvasX, float canvasY) {
            if (!scrollable) return;
            // yMax is applied before yMin, so if yMin exceeds yMax the content settles at yMin.
            scrollY -= distanceY;
            if (scrollY > yMax) scrollY = yMax;
            if (scrollY < yMin) scrollY = yMin;
            for (Sprite spr : scrollSprite) {
                spr.y = spr.initY + scrollY;
                if (spr.y < bound.top || spr.y > bound.bottom) {
                    spr.setVisible(false);
                    if (spr instanceof Button) ((Button) spr).setEnabled(false);
                } else {
                    spr.setVisible(true);
                    if (spr instanceof Button) ((Button) spr).setEnabled(true);
                }
            }
            // Passes progress as scrollY over yMin, so 0 is the top and 1 is fully scrolled.
            if (bar != null) bar.scroll(scrollY / (double) yMin);
            // Moves the left selection frame after scrolling, whichever window scrolled.
            if (leftKeyAdapter != null) leftKeyAdapter.moveFrame();
            super.onScroll(sx, sy, ex, ey, distanceX, distanceY, canvasX, canvasY);
        }

        @Override
        public void scroll(double percent) {
        }

        public void scrollToSprite(Sprite spr) {
            if (scrollSprite.contains(spr)) {
                // Centres the sprite in bound; in the left window (170 to 570), a sprite at initY
                // 630 gives scrollY -260 before onScroll clamps it.
                scrollY = -(int) (spr.initY - (bound.top + bound.bottom) / 2.0f);
                onScroll(0, 0, 0, 0, 0, 0, 0, 0);
            }
        }

        void addScrollSprite(Sprite spr) {
            add(spr);
            scrollSprite.add(spr);
        }

        void clearScrollSprite() {
            for (Sprite spr : scrollSprite) {
                spr.remove();
            }
            scrollSprite.clear();
            // Also resets the scroll range, so callers must set yMin and yMax again after adding
            // new sprites.
            yMin = yMax = scrollY = 0;
        }

        void clear() {
            // Removes every child, not just scroll sprites, and leaves scroll state and bar
            // untouched.
            for (Sprite spr : children) {
                spr.remove();
            }
        }
    }
}
