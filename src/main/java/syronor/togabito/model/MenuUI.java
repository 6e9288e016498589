/*
 * Builds a slide-in menu bar of scene buttons (rule, help, save, load, option, title) over the
 * main game model and animates it opening and closing. menuButton starts a slide, internalFrame
 * moves the bar each frame until the slide ends, and restoreInitialPoint snaps it back to the
 * hidden position. The status field gates key input and the full-screen close area, while
 * titleLock blocks every open or close request while the return-to-title dialog is up. The parent
 * model is held weakly and told through menuClosed whenever the bar finishes hiding.
 */
package syronor.togabito.model;

import android.content.Context;

import java.lang.ref.WeakReference;

import syronor.togabito.Button;
import syronor.togabito.IArrowKeyListener;
import syronor.togabito.KeyAdapter;
import syronor.togabito.ModelBase;
import syronor.togabito.Resource;
import syronor.togabito.Sprite;
import syronor.togabito.ViewController;
import syronor.togabito.object.Dialog;
import syronor.togabito.object.FlagManager;
import syronor.togabito.object.SaveData;

public class MenuUI extends ModelBase {
    /**
     * Visibility state of the bar; only SHOW lets key input and the close area act, and OPENING
     * and CLOSING are the in-progress slides.
     */
    enum Opening {
        HIDE,
        OPENING,
        CLOSING,
        SHOW
    }

    private Opening status = Opening.HIDE;
    private WeakReference<MainModel> main;
    private Button rule, help, save, load, option, title;
    /**
     * Frame countdown for a slide; set to 9 when a slide starts and back to 0 when it finishes.
     */
    private int move;
    private KeyAdapter keyAdapter;
    /**
     * Set while the return-to-title dialog exists and cleared by that dialog's remove, so the menu
     * can't be toggled under it.
     */
    private boolean titleLock;

    public MenuUI(Context context, ViewController controller, MainModel main) {
        super(context, controller);
        this.main = new WeakReference<>(main);
    }

    @Override
    public void onInitialize() {
        keyAdapter = new KeyAdapter();
        add(keyAdapter);
        move = 0;
        titleLock = false;
        // With global flag 2 unset there is no rule button, so every button shifts left by 80:
        // help lands at 100, save at 260, and so on up to title at 740.
        int offset = 20;
        if (!FlagManager.get(FlagManager.FlagType.GLOBAL, 2)) {
            offset -= 80;
        }
        if (FlagManager.get(FlagManager.FlagType.GLOBAL, 2)) {
            rule = new Button(offset + 0, 0, Resource.texture("b04_off"), 30) {
                @Override
                public void onReleased() {
                    controller.changeScene(new HelpModel(context, controller, false));
                    super.onReleased();
                }
            };
            add(rule);
            rule.setPressedImage(Resource.texture("b04_on"));
            rule.breakable = true;
        }
        help = new Button(offset + 160, 0, Resource.texture("b05_off"), 30) {
            @Override
            public void onReleased() {
                controller.changeScene(new HelpModel(context, controller, true));
                super.onReleased();
            }
        };
        add(help);
        help.setPressedImage(Resource.texture("b05_on"));
        help.breakable = true;
        save = new Button(offset + 320, 0, Resource.texture("b06_off"), 30) {
            @Override
            public void onReleased() {
                controller.changeScene(new SaveLoadModel(context, controller, true, main.get()));
                super.onReleased();
            }
        };
        add(save);
        save.setPressedImage(Resource.texture("b06_on"));
        save.breakable = true;
        load = new Button(offset + 480, 0, Resource.texture("b07_off"), 30) {
            @Override
            public void onReleased() {
                controller.changeScene(new SaveLoadModel(context, controller, false, main.get()));
                super.onReleased();
            }
        };
        add(load);
        load.setPressedImage(Resource.texture("b07_on"));
        load.breakable = true;
        option = new Button(offset + 640, 0, Resource.texture("b08_off"), 30) {
            @Override
            public void onReleased() {
                controller.changeScene(new OptionModel(context, controller, false));
                super.onReleased();
            }
        };
        add(option);
        option.setPressedImage(Resource.texture("b08_on"));
        option.breakable = true;
        title = new Button(offset + 800, 0, Resource.texture("b09_off"), 30) {
            @Override
            public void onReleased() {
                if (!titleLock) {
                    titleLock = true;
                    MenuUI.this.title();
                }
                super.onReleased();
            }
        };
        add(title);
        title.setPressedImage(Resource.texture("b09_on"));
        title.breakable = true;
        // The neighbours form a horizontal ring that wraps from title back to rule; when rule is
        // null the branch below re-links help and title so the ring closes without it.
        keyAdapter.add(rule, null, null, title, help);
        keyAdapter.add(help, null, null, rule, save);
        keyAdapter.add(save, null, null, help, load);
        keyAdapter.add(load, null, null, save, option);
        keyAdapter.add(option, null, null, load, title);
        keyAdapter.add(title, null, null, option, rule);
        if (rule != null) {
            keyAdapter.setFirst(rule);
        } else if (help != null) {
            keyAdapter.setFirst(help);
            keyAdapter.setWithButton(help, IArrowKeyListener.Direction.LEFTKEY, title);
            keyAdapter.setWithButton(title, IArrowKeyListener.Direction.RIGHTKEY, help);
        }


        // Dimmed backdrop strip behind the buttons, scaled up from a plain black texture.
        Button btn = new Button(0, -20, Resource.texture("black"), 20);
        btn.scaleValueX = 60;
        btn.scaleValueY = 10;
        btn.hitScaleValueX = 60;
        btn.hitScaleValueY = 10;
        btn.setAlpha(0.6f);
        add(btn);

        // Covers the whole screen, tall enough to catch a tap anywhere, so tapping outside the
        // buttons closes an open menu.
        Button closeArea = new Button(0, -640, null, 100) {
            @Override
            public void onReleased() {
                if (MenuUI.this.status == Opening.SHOW) {
                    if (!titleLock) {
                        MenuUI.this.status = Opening.CLOSING;
                        MenuUI.this.move = 9;
                    }
                }
                super.onReleased();
            }
        };
        closeArea.width = ViewController.SCREEN_WIDTH;
        closeArea.height = 2000;
        add(closeArea);
        closeArea.breakable = false;
        super.onInitialize();
    }

    /**
     * Returns the state before the toggle: HIDE when opening starts, SHOW when closing starts, and
     * null mid-slide, when nothing changes. While titleLock is set it changes nothing and returns
     * the current status instead. The key selection is cleared in every case except the titleLock
     * one.
     */
    public Opening menuButton() {
        Opening previous = null;
        if (titleLock) {
            return this.status;
        }
        if (this.status == Opening.HIDE) {
            this.status = Opening.OPENING;
            move = 9;
            previous = Opening.HIDE;
        } else if (this.status == Opening.SHOW) {
            this.status = Opening.CLOSING;
            move = 9;
            previous = Opening.SHOW;
        }
        keyAdapter.select(null);
        return previous;
    }

    @Override
    public void internalFrame() {
        int arrange = 1;
        // With the alternate button arrangement the bar sits above the screen, so it slides in the
        // opposite direction.
        if (SaveData.buttonArrange) arrange = -1;
        if (move > 0) {
            if (status == Opening.OPENING) {
                modelY -= arrange * 20;
            } else if (status == Opening.CLOSING) {
                modelY += arrange * 20;
            }
            move--;
        }
        // Starting from move = 9, eight frames move the bar by 20 each, 160 in total. The frame
        // that brings move down to 1 also ends the slide here and sets move to 0.
        if (move == 1) {
            if (status == Opening.OPENING) {
                status = Opening.SHOW;
            } else if (status == Opening.CLOSING) {
                status = Opening.HIDE;
                // Only a finished close notifies the parent; a finished open just becomes SHOW.
                main.get().menuClosed();
            }
            move--;
        }
        super.internalFrame();
    }

    private void title() {
        // The dialog's remove override resets titleLock whichever answer is chosen, so the lock
        // lasts exactly as long as the dialog.
        Dialog dia = new Dialog(160, "タイトルに戻りますか？") {
            @Override
            public void onYes() {
                super.onYes();
                main.get().message.skip();
                main.get().operating = false;
                for (Sprite spr : main.get().dialogList) {
                    spr.remove();
                }
                // The scene change is queued on the controller instead of run inside the dialog
                // callback.
                controller.addTask(controller.new SimpleTask(0) {
                    @Override
                    public void run(Object obj) {
                        controller.changeScene(new TitleModel(context, controller));
                    }
                });
            }

            @Override
            public void remove() {
                titleLock = false;
                super.remove();
            }
        };
        main.get().add(dia);
        // Hides the bar at once so it does not stay open behind the dialog.
        restoreInitialPoint();
    }

    public void restoreInitialPoint() {
        move = 0;
        // The hidden positions match the slide direction: -140 plus 160 gives 20 in the alternate
        // arrangement, and 660 minus 160 gives 500 in the normal one.
        if (SaveData.buttonArrange) {
            modelY = -140;
        } else {
            modelY = 660;
        }
        status = Opening.HIDE;
        main.get().menuClosed();
    }

    /**
     * Rebuilds every child from scratch, so the rule button appears once global flag 2 has been
     * set; the bar is hidden first and then re-activated.
     */
    public void addRuleButton() {
        for (Sprite spr : children) {
            remove(spr);
        }
        restoreInitialPoint();
        onInitialize();
        onActivate();
    }

    @Override
    public void onArrowKey(IArrowKeyListener.Direction direction) {
        // Arrow and center keys reach the buttons only while the bar is fully shown.
        if (status == Opening.SHOW) {
            keyAdapter.onArrowKey(direction);
        }
        super.onArrowKey(direction);
    }

    @Override
    public void onCenterKey() {
        if (status == Opening.SHOW) {
            keyAdapter.onCenterKey();
        }
        super.onCenterKey();
    }
}
