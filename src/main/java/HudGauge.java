/**
 * HUD widget to show a gauge (life, nets, pests, inventory).
 */
public final class HudGauge extends ImageSprite {
    /**
     * Picks layout, image and text. 0 uses the life image, 1 the net image and 2 the pest image; 3
     * or more each use an inventory slot image with no text.
     */
    private final int kind;
    private final BitmapFont font;
    /**
     * Set only for kind 0, where the gauge is shown just while its meter is below maximum.
     */
    private final boolean needsNotMax;
    /**
     * Set only for kind 2, where the gauge is shown just while its meter is above minimum. Other
     * kinds show whenever a meter is attached.
     */
    private final boolean needsNotMin;

    private Meter gauge;
    /**
     * Counts one step per update toward the meter's value, so the text number rolls rather than
     * jumping.
     */
    private int displayValue;
    private boolean active;
    private float scale;
    /**
     * Reset to 2000 on every show or hide. A pending hide waits for it to run out, while a pending
     * show happens at once.
     */
    private long cooldown;
    private int shownY;
    private int hiddenY;

    public HudGauge(int kind, BitmapFont font, Meter gauge) {
        this.font = font;
        this.kind = kind;
        setGauge(gauge);

        switch (kind) {
            case 0:
                needsNotMax = true;
                needsNotMin = false;
                break;
            case 2:
                needsNotMax = false;
                needsNotMin = true;
                break;
            case 1:
            default:
                needsNotMax = false;
                needsNotMin = false;
                break;
        }
        active = false;

        // A screen size of 550 gives a scale of 1, so the images are not resized at construction.
        layout(0, 0, 550);
    }

    public final void setGauge(Meter gauge) {
        this.gauge = gauge;
        if (gauge != null) {
            displayValue = gauge.value;
        } else {
            displayValue = 0;
        }
    }

    public final int getGaugeValue() {
        return gauge.value;
    }

    public final void layout(int baseX, int baseY, int screenSize) {
        switch (kind) {
            case 0:
                x = 8;
                this.image = AssetCache.loadImage("hud-life");
                break;
            case 1:
                x = 425;
                this.image = AssetCache.loadImage("hud-net");
                break;
            case 2:
                x = 275;
                this.image = AssetCache.loadImage("hud-pest");
                break;
            default:
                // Inventory slots sit 60 pixels apart from x 145; for example, kind 4 lands at x
                // 205 before scaling.
                x = 145 + (kind - 3) * 60;
                this.image = AssetCache.loadImage("hud-inventory");
                break;
        }

        // Everything is sized relative to a 550-pixel screen. For example, a size of 1100 gives
        // scale 2, so the life gauge's x of 8 becomes 16 plus baseX.
        scale = screenSize / 550.0f;
        if (scale != 1.0f) {
            this.image = this.image.scale(scale);
        }

        Bitmap oldImage = this.image;
        x = baseX + Math.round(x * scale);
        // Hidden places the whole image above baseY; shown places it 8 scaled pixels below baseY.
        hiddenY = baseY - image.height;
        shownY = baseY + Math.round(8.0f * scale);
        // Snaps to the current shown or hidden position with no slide; when inactive, it also
        // syncs displayValue.
        slideToggle(false);

        if (oldImage instanceof AnimatedSprite) {
            ((AnimatedSprite) oldImage).stop();
        }
    }

    private void slideToggle(boolean animate) {
        int startY;
        int endY;
        if (active) {
            startY = hiddenY;
            endY = shownY;
        } else {
            // While hiding, displayValue jumps to the meter's value, so the next appearance starts
            // at the current number instead of counting from an old one.
            startY = shownY;
            endY = hiddenY;
            if (gauge != null) {
                displayValue = gauge.value;
            } else {
                displayValue = 0;
            }
        }

        if (animate) {
            // Slides over 200 units, then holds for 200 more. Because counting waits for the tween
            // to end, the number starts rolling only after both.
            setTween(new AnimationSequence(
                    new Slider(x, startY, x, endY, 200, Tween.easeIn),
                    new DelayEffect(200)));
        } else {
            y = endY;
            setTween(null);
        }
    }

    public final void update(int delta) {
        super.update(delta);

        boolean targetActive = gauge != null;
        if (targetActive) {
            if (needsNotMax) {
                targetActive = !gauge.isAtMax();
            }
            if (needsNotMin) {
                targetActive = !gauge.isAtMin();
            }
        }

        // Cooldown only drains while the wanted state differs from the current one. For example,
        // if the life meter fills while 1500 units of cooldown remain, the gauge hides 1500 units
        // later.
        if (active != targetActive) {
            if (cooldown > 0) {
                cooldown -= delta;
            }
            if (targetActive || cooldown <= 0) {
                setActive(targetActive);
            }
        }

        // One step per update call, whatever delta is. For example, going from 3 to 7 takes four
        // updates.
        if (!isTweening() && gauge != null) {
            int targetValue = gauge.value;
            if (targetValue > displayValue) {
                displayValue++;
            } else if (targetValue < displayValue) {
                displayValue--;
            }
        }
    }

    public final void setActive(boolean isActive) {
        if (active != isActive) {
            cooldown = 2000;
            active = isActive;
            slideToggle(true);
        }
    }

    public final void render(PixelSurface g) {
        if (gauge == null) {
            return;
        }

        // The life frame counts down from the top: a maximum of 5 and a shown value of 3 selects
        // frame 2. Inventory slots use the meter's raw value as the frame. Both casts require an
        // AnimatedSprite image for those kinds.
        if (kind == 0) {
            ((AnimatedSprite) image).setFrame(gauge.maxValue - displayValue);
        } else if (kind >= 3) {
            ((AnimatedSprite) image).setFrame(gauge.value);
        }

        super.render(g);

        if (kind >= 3) {
            return;
        }

        // Text sits to the right of the icon, with its offsets scaled like the image.
        int textX = x + image.width + Math.round(3.0f * scale);
        int textY = y + Math.round(11.0f * scale);
        String textStr;
        if (kind == 0) {
            textStr = "Life";
        } else {
            textStr = "x" + displayValue;
        }

        // The text is measured at font size and then scaled, so "x12" at scale 2 is drawn twice as
        // wide and tall.
        int origWidth = font.stringWidth(textStr);
        int origHeight = font.lineHeight();
        int scaledWidth = origWidth;
        int scaledHeight = origHeight;
        if (scale != 1.0f) {
            scaledWidth = Math.round(scale * origWidth);
            scaledHeight = Math.round(scale * origHeight);
        }

        g.drawTextSized(font, textStr, textX, textY, scaledWidth, scaledHeight);
    }
}
