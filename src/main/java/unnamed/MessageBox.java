/*
 * Draws and drives a modal message box centered on a 240 by 320 area, holding one mode at a time
 * in state: 0 hidden, 1 plain text, 2 a banner that closes itself, 3 a two-row choice, and 4 a
 * titled list. The show methods load the text. Then measureText or setLines fills contentWidth and
 * contentHeight, and the paint methods read those sizes to center a frame and draw the text
 * segment by segment. Each tick, update polls the shared key state and sends one key through onKey
 * to the handler for the current state, which ignores input while the opening animation runs.
 * Closing clears the text buffers and may pass control on through the GameState from menuListener.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MessageBox
{
    /**
     * Mode selector read by onKey and paint: 0 hidden, 1 text box, 2 banner that update closes
     * after a delay, 3 yes/no choice, 4 titled list.
     */
    public int state;
    /**
     * What the open box asks about, so the screen that answers its yes or no knows what to do:
     * for example 109 revive, 114 spirit, 13 level cap, 20 purchase, 110 treasure.
     */
    public int style;
    /**
     * Digit 0 to 9 that dismisses a text box when pressed, or -1 for none; while it is set, paint
     * also draws pageView and close ignores requests.
     */
    public int selectedKey;
    /**
     * Counts paintText calls since show reset it; handleDigitKey accepts a dismiss key only once
     * it passes 5.
     */
    public int timer;
    public int choiceTag;
    public boolean animating;
    /**
     * Height in pixels of the frame during the opening animation; it starts at 5 and grows by 20
     * per paint until it reaches the full frame height.
     */
    public int animOffset;
    /**
     * Text block size in pixels, set by measureText or setLines at 14 per line; the frames add
     * padding around it.
     */
    public int contentHeight;
    public int contentWidth;
    /**
     * Engine.currentTime when the current text was shown, used by update to time out banners.
     */
    public long lastActionTime;
    /**
     * Highlighted row of the titled list, kept between 0 and lineLengths.length - 1 by
     * handleListKey.
     */
    public int selectedIndex;
    /**
     * Top-left corner of the titled list frame, computed once in showTitled.
     */
    public int panelX;
    public int panelY;
    /**
     * True while the first row of the choice is highlighted; decides whether confirming calls
     * onStart or onStop.
     */
    public boolean confirmYes;
    public char[] title;
    public char[] text;
    /**
     * Character counts of consecutive colored segments of text; in state 4 each entry also carries
     * the line's pixel width in its upper 16 bits.
     */
    public int[] lineLengths;
    /**
     * One entry per segment; paintLines only checks whether an entry equals 16777215 to pick
     * between two draw colors.
     */
    public int[] lineColors;
    public Animation pageView;
    public BitmapFont textRenderer;
    public Host menuListener;
    public char[] headerText;
    public Settings settings;
    public char[] emptyText;
    /**
     * Shared with Game.locationTexts; the option painters read two entries per row.
     */
    public char[][] options;
    public char[] caption;
    /**
     * When true, paintLines starts every line at the given x; when false, each line is centered on
     * 240.
     */
    public static boolean centerText = true;
    /**
     * Vertical shift subtracted from both the frame and the text in paintText.
     */
    public int scrollOffset;

    public MessageBox() {
        this.state = 0;
        this.selectedKey = -1;
        this.choiceTag = 0;
        this.animating = false;
        this.animOffset = 0;
        this.confirmYes = true;
        this.scrollOffset = 0;
        this.textRenderer = BitmapFont.getInstance();
        this.settings = Settings.getInstance();
        final StringTable stringTable = StringTable.getInstance();
        // Fixed strings drawn later: headerText by paintBars, emptyText for an unused option row,
        // caption as the options panel heading.
        this.headerText = stringTable.getString((short)71);
        this.emptyText = stringTable.getString((short)66);
        this.caption = stringTable.getString((short)143);
        this.loadOptions();
    }

    private void loadOptions() {
        // Keeps a reference to the shared array rather than a copy of it, so changes to
        // Game.locationTexts show up on the next paintOptions.
        this.options = Game.locationTexts;
    }

    /**
     * Keys are polled every tick, but only a banner (state 2) is timed: it closes once
     * Engine.currentTime is 2000 past lastActionTime.
     */
    public void update() {
        this.handleKeys();
        if (this.state != 2) {
            return;
        }
        if (Engine.currentTime - this.lastActionTime >= 2000L) {
            this.close();
        }
    }

    /**
     * Turns the first pressed entry of the shared KeyState into a key code for onKey and consumes
     * it, so at most one key is handled per tick and the order of the checks sets priority when
     * several are down.
     */
    private void handleKeys() {
        final KeyState keys = Game.menu.cursor;
        if (keys.isPressed(14)) {
            this.onKey(-5);
            keys.consume();
            return;
        }
        if (keys.isPressed(17)) {
            this.onKey(-6);
            keys.consume();
            return;
        }
        if (keys.isPressed(18)) {
            this.onKey(-7);
            keys.consume();
            return;
        }
        if (keys.isPressed(11)) {
            this.onKey(-1);
            keys.consume();
            return;
        }
        if (keys.isPressed(2)) {
            this.onKey(50);
            keys.consume();
            return;
        }
        if (keys.isPressed(5)) {
            this.onKey(53);
            keys.consume();
            return;
        }
        if (keys.isPressed(13)) {
            this.onKey(-2);
            keys.consume();
            return;
        }
        if (keys.isPressed(8)) {
            this.onKey(56);
            keys.consume();
        }
    }

    public boolean isActive() {
        return this.state != 0;
    }

    /**
     * Drops every key while the opening animation runs; states 0 and 2 take no keys at all.
     */
    public void onKey(final int key) {
        if (this.animating) {
            return;
        }
        switch (this.state) {
            case 1: {
                this.handleDigitKey(key);
                return;
            }
            case 3: {
                this.handleConfirmKey(key);
                return;
            }
            case 4: {
                this.handleListKey(key);
                return;
            }
            default: {}
        }
    }

    /**
     * GameScreen.debugStage records how far painting got. When selectedKey is set, pageView is
     * drawn at the origin and released on every paint before the box is drawn.
     */
    public void paint(final Graphics g) {
        GameScreen.debugStage = 100;
        if (this.state == 0) {
            return;
        }
        GameScreen.debugStage = 101;
        if (this.selectedKey >= 0) {
            this.pageView.draw(g, 0, 0);
            this.pageView.release();
        }
        GameScreen.debugStage = 102;
        switch (this.state) {
            case 1:
            case 2: {
                this.paintText(g);
                return;
            }
            case 3: {
                this.paintChoice(g);
                return;
            }
            case 4: {
                this.paintTitled(g);
                return;
            }
            default: {}
        }
    }

    /**
     * Opens a plain text box as one segment. selectedKey is cleared after startText so no earlier
     * digit binding carries over, and timer restarts the dismiss delay.
     */
    public void show(final char[] message) {
        this.timer = 0;
        this.state = 1;
        this.startText(message, 16777215);
        this.selectedKey = -1;
    }

    public void show(final String message) {
        this.show(message.toCharArray());
    }

    /**
     * Does nothing while GameState.isInputBlocked(). Otherwise it binds a digit so that only that
     * key dismisses the box; for example, selectedKey 3 is matched by key code 51.
     */
    public void showColored(final char[] message, final int selectedKey) {
        if (GameState.isInputBlocked()) {
            return;
        }
        this.show(message);
        this.selectedKey = selectedKey;
    }

    /**
     * Wraps the whole message in one segment of the given color, restarts the opening animation at
     * height 5 and measures the text before any paint.
     */
    private void startText(final char[] text, final int color) {
        this.animOffset = 5;
        this.animating = true;
        this.text = text;
        (this.lineLengths = new int[1])[0] = text.length;
        (this.lineColors = new int[1])[0] = color;
        this.measureText();
        this.lastActionTime = Engine.currentTime;
    }

    /**
     * The caller's segment lengths must add up to text.length, since paintLines steps through them
     * in step with the characters.
     */
    public void showLines(final char[] text, final int[] lineLengths, final int[] lineColors) {
        this.state = 1;
        this.animOffset = 5;
        this.animating = true;
        this.text = text;
        this.lineLengths = lineLengths;
        this.lineColors = lineColors;
        this.measureText();
        this.lastActionTime = Engine.currentTime;
    }

    /**
     * '&' forces a line break, and a line wraps once it would pass 214 pixels; each line adds 14
     * to contentHeight. With 10-pixel glyphs, "AB&C" works out as follows: the '&' adds 14 and
     * records width 20, C leaves lineWidth at 10, and the tail adds another 14, giving 20 by 28. A
     * trailing '&' adds no extra empty line.
     */
    private void measureText() {
        this.contentHeight = 0;
        this.contentWidth = 0;
        int lineWidth = 0;
        for (int length = this.text.length, i = 0; i < length; ++i) {
            final char c;
            if ((c = this.text[i]) == '&') {
                this.contentHeight += 14;
                if (this.contentWidth < lineWidth) {
                    this.contentWidth = lineWidth;
                }
                lineWidth = 0;
            }
            else {
                final int charAdvance = this.textRenderer.getCharAdvance(c);
                // A wrap pins contentWidth to the 214 limit and starts the next line with the
                // character that did not fit.
                if (lineWidth + charAdvance > 214) {
                    this.contentWidth = 214;
                    this.contentHeight += 14;
                    lineWidth = charAdvance;
                }
                else {
                    lineWidth += charAdvance;
                }
            }
        }
        if (lineWidth > 0) {
            this.contentHeight += 14;
        }
        if (this.contentWidth < lineWidth) {
            this.contentWidth = lineWidth;
        }
    }

    /**
     * A banner takes no keys; update closes it after the timeout.
     */
    public void showBanner(final char[] message) {
        this.state = 2;
        this.startText(message, 16777215);
        this.lastActionTime = Engine.currentTime;
    }

    /**
     * Builds the notice for a gained item. Categories 3 and 4 use fixed layouts. Other items get
     * four segments: the label, the count padded with spaces, the item name colored by
     * Condition.colorFor(slot), and a body.
     */
    public void showItem(final boolean altLabel, final Item item, final int slot, final int count) {
        this.lastActionTime = Engine.currentTime;
        this.state = 1;
        switch (item.category) {
            case 3: {
                this.buildSkillText(item);
                break;
            }
            case 4: {
                this.buildWeaponText(item);
                break;
            }
            default: {
                this.lineLengths = new int[4];
                this.lineColors = new int[4];
                final StringBuffer sb = new StringBuffer();
                int labelId = 25;
                if (altLabel) {
                    labelId = 24;
                }
                sb.append(StringTable.getInstance().getString((short)labelId));
                this.lineLengths[0] = sb.length();
                this.lineColors[0] = 7594741;
                sb.append(' ');
                sb.append(count);
                sb.append(' ');
                // Segment 1 is the count with its two spaces; for example, a 2-character label
                // followed by " 5 " gives 5 - 2 = 3.
                this.lineLengths[1] = sb.length() - this.lineLengths[0];
                this.lineColors[1] = 16711680;
                sb.append(item.name);
                this.lineLengths[2] = item.name.length;
                this.lineColors[2] = Condition.colorFor(slot);
                sb.append('&');
                this.lineLengths[3] = 0;
                sb.append(item.description);
                // The body segment counts the '&' break placed before the description, hence the
                // +1.
                this.lineLengths[3] += item.description.length + 1;
                if (item.category == 2 || item.category == 1) {
                    sb.append('&');
                    // Condition.instance is one shared object: slot and item are set on it before
                    // describe() builds the extra line.
                    final Condition condition = Condition.instance;
                    condition.slot = (short)slot;
                    condition.item = item;
                    final String describe = condition.describe();
                    sb.append(describe);
                    this.lineLengths[3] += describe.length() + 1;
                }
                // These four ids get a fixed nine-character suffix: a comma, a break and seven
                // more characters.
                if (item.id == 21 || item.id == 30 || item.id == 32 || item.id == 33) {
                    sb.append(",&\u7269\u54c1\u5df2\u81ea\u52a8\u4f7f\u7528");
                    this.lineLengths[3] += 9;
                }
                this.lineColors[3] = 16777215;
                this.text = sb.toString().toCharArray();
                break;
            }
        }
        // Layout and the animation restart for every branch, after the text and segments are in
        // place.
        this.measureText();
        this.animating = true;
        this.animOffset = 5;
    }

    /**
     * Maps ids 118, 119 and 121 to skill names 7, 6 and 8; any other id keeps index 0 and gets the
     * short form. The first three segments split the seven-character prefix into 2, 3 and 2
     * characters so the middle part draws in a different color.
     */
    private void buildSkillText(final Item item) {
        int skillIndex = 0;
        switch (item.id) {
            case 118: {
                skillIndex = 7;
                break;
            }
            case 119: {
                skillIndex = 6;
                break;
            }
            case 121: {
                skillIndex = 8;
                break;
            }
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("\u83b7\u5f97\u65b0\u6cd5\u5b9d\u2014\u2014");
        sb.append(item.name);
        sb.append("&");
        sb.append(item.description);
        if (skillIndex == 0) {
            // These lengths sum to 7 + name + 1 + description, matching the prefix, name, '&' and
            // description appended above.
            this.lineLengths = new int[] { 2, 3, 2, item.name.length, item.description.length + 1 };
            this.lineColors = new int[] { 16777215, 16711680, 16777215, 16711680, 16777215 };
            this.text = sb.toString().toCharArray();
            return;
        }
        // The longer form carries the count into the appended text. description.length + 4 covers
        // the '&' before the description, the description itself and the first three characters of
        // the next fixed piece. The later fixed lengths cover the rest.
        this.lineLengths = new int[] { 2, 3, 2, item.name.length, item.description.length + 4, 3, 1, Hero.skillNames[skillIndex].length(), 28, 2, 6, 2, 8 };
        this.lineColors = new int[] { 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215 };
        sb.append("&\u4e60\u5f97\u7ec8\u7ed3\u6280\uff1a");
        sb.append(Hero.skillNames[skillIndex]);
        sb.append("\uff08\u9700\u88c5\u5907\u6b64\u6cd5\u5b9d\u624d\u80fd\u4f7f\u7528\uff09\uff0c\u540c\u65f6\u5f00\u542f\u65b0\u6280\u80fd\u3002&\u654c\u4eba\u5934\u4e0a\u51fa\u73b03\u952e\u63d0\u793a\u65f6\uff0c\u6309\u4e0b3\u952e\u53ef\u4ee5\u53d1\u51fa\u7ec8\u7ed3\u6280\u3002");
        this.text = sb.toString().toCharArray();
    }

    /**
     * Maps ids 122, 123 and 124 to skill names 14, 15 and 16. Unlike the skill text, no
     * description is appended, and the 13 segments alternate two colors over the fixed pieces and
     * the skill name.
     */
    private void buildWeaponText(final Item item) {
        int skillIndex = 0;
        switch (item.id) {
            case 122: {
                skillIndex = 14;
                break;
            }
            case 123: {
                skillIndex = 15;
                break;
            }
            case 124: {
                skillIndex = 16;
                break;
            }
        }
        final StringBuffer sb = new StringBuffer();
        sb.append("\u83b7\u5f97\u65b0\u795e\u5668\u2014\u2014");
        sb.append(item.name);
        this.lineLengths = new int[] { 2, 3, 2, item.name.length, 3, 3, 1, Hero.skillNames[skillIndex].length(), 22, 5, 8, 5, 4 };
        this.lineColors = new int[] { 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215, 16711680, 16777215 };
        sb.append("&\u4e60\u5f97\u5fc5\u6740\u6280\uff1a");
        sb.append(Hero.skillNames[skillIndex]);
        sb.append("\uff08\u9700\u88c5\u5907\u6b64\u795e\u5668\u624d\u80fd\u4f7f\u7528\uff09\uff0c\u540c\u65f6\u5f00\u542f\u65b0\u6280\u80fd\u3002&\u63097\u952e\u5207\u6362\u795e\u5668\uff0c\u795e\u529b\u503c\u6ee1\u540e\u63099\u952e\u4f7f\u7528\u5fc5\u6740\u6280\u3002");
        this.text = sb.toString().toCharArray();
    }

    /**
     * Opens a two-row choice with the first row preselected; the answer reaches menuListener when
     * confirmed.
     */
    public void showChoice(final char[] message) {
        this.state = 3;
        this.confirmYes = true;
        this.startText(message, 16777215);
    }

    /**
     * Centers the whole frame, which is the content plus 22 pixels across and 14 down. For
     * example, contentWidth 100 and contentHeight 70 place it at (59, 118).
     */
    public void showTitled(final char[] lines, final char[] title, final int[] lengths) {
        this.selectedIndex = 0;
        this.title = title;
        this.setLines(lines, lengths);
        this.animating = true;
        this.animOffset = 5;
        this.panelX = 240 - this.contentWidth - 22 >> 1;
        this.panelY = 320 - this.contentHeight - 14 >> 1;
    }

    /**
     * Width starts at the title's width and height at one row for the title; each line may widen
     * the box and adds 14. The caller's lengths array is rewritten in place, so on entry it must
     * hold plain character counts below 65536.
     */
    private void setLines(final char[] text, final int[] lengths) {
        this.state = 4;
        this.text = text;
        this.lineLengths = lengths;
        // title must already be set, as showTitled does before calling this.
        this.contentWidth = this.textRenderer.measureCharsRange(this.title, 0, this.title.length);
        this.contentHeight = 14;
        int offset = 0;
        for (int length = lengths.length, j = 0; j < length; ++j) {
            final int lineLength = lengths[j];
            final int lineWidth;
            if ((lineWidth = this.textRenderer.measureCharsRange(text, offset, lineLength)) > this.contentWidth) {
                this.contentWidth = lineWidth;
            }
            this.contentHeight += 14;
            offset += lineLength;
            // low 16 bits keep the character count, high bits the pixel width
            lengths[j] |= lineWidth << 16;
        }
    }

    /**
     * Draws a frame of the current animOffset height, centered vertically inside the final frame,
     * then grows it by 20. For a height of 60, frames of 5, 25 and 45 are drawn, the next offset
     * of 65 ends the animation, and from then on the caller draws the full box.
     */
    private void paintAnimatedPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        if (this.animating) {
            GameScreen.debugStage = 107;
            drawFrame(graphics, x, y + (height - this.animOffset >> 1), width, this.animOffset);
            GameScreen.debugStage = 108;
            this.animOffset += 20;
            GameScreen.debugStage = 109;
            if (this.animOffset >= height) {
                this.animOffset = 5;
                this.animating = false;
            }
            GameScreen.debugStage = 110;
        }
    }

    /**
     * Centers the content on 240 by 320. Shift binds looser than minus, so x is (240 -
     * contentWidth) / 2. With contentWidth 100, the frame starts at 57 and is 126 wide, leaving 13
     * pixels on each side.
     */
    private void paintText(final Graphics graphics) {
        GameScreen.debugStage = 103;
        // Each paint counts toward the dismiss delay checked in handleDigitKey.
        ++this.timer;
        final int x = 240 - this.contentWidth >> 1;
        final int y = 320 - this.contentHeight >> 1;
        final int frameX = x - 13;
        final int frameY = y - 7;
        final int frameWidth = this.contentWidth + 26;
        final int frameHeight = this.contentHeight + 14;
        GameScreen.debugStage = 104;
        if (this.animating) {
            GameScreen.debugStage = 105;
            this.paintAnimatedPanel(graphics, frameX, frameY - this.scrollOffset, frameWidth, frameHeight);
            GameScreen.debugStage = 106;
            return;
        }
        GameScreen.debugStage = 107;
        drawFrame(graphics, frameX, frameY - this.scrollOffset, frameWidth, frameHeight);
        GameScreen.debugStage = 108;
        this.paintLines(graphics, x, y + 2 - this.scrollOffset);
        GameScreen.debugStage = 109;
    }

    /**
     * Reserves two 14-pixel rows below the text for the options. The block is therefore shifted up
     * by half of 28, and the frame grows by 28 plus 2. The selected row is filled before its glyph
     * is drawn, and each glyph is centered on 240.
     */
    private void paintChoice(final Graphics graphics) {
        if (GameState.isInputBlocked()) {
            return;
        }
        final int x = 240 - this.contentWidth >> 1;
        final int y = 320 - this.contentHeight - 28 >> 1;
        final int frameX = x - 11;
        final int frameY = y - 7;
        final int frameWidth = this.contentWidth + 22;
        final int frameHeight = this.contentHeight + 14 + 28 + 2;
        if (this.animating) {
            this.paintAnimatedPanel(graphics, frameX, frameY, frameWidth, frameHeight);
            return;
        }
        drawFrame(graphics, frameX, frameY, frameWidth, frameHeight);
        this.paintLines(graphics, x, y);
        graphics.setColor(4208452);
        int rowY = y + this.contentHeight;
        final int rowWidth = this.contentWidth + 16;
        if (this.confirmYes) {
            graphics.setColor(13285457);
            graphics.fillRect(frameX + 3, rowY, rowWidth, 14);
            graphics.setColor(4208452);
        }
        final int yesAdvance = this.textRenderer.getCharAdvance('\u662f');
        this.textRenderer.drawChar(graphics, '\u662f', 240 - yesAdvance >> 1, rowY + 1);
        rowY += 14;
        if (!this.confirmYes) {
            graphics.setColor(13285457);
            graphics.fillRect(frameX + 3, rowY, rowWidth, 14);
            graphics.setColor(4208452);
        }
        final int noAdvance = this.textRenderer.getCharAdvance('\u5426');
        this.textRenderer.drawChar(graphics, '\u5426', 240 - noAdvance >> 1, rowY + 1);
    }

    /**
     * The title is centered on 120. Each list line is then centered in the content area using the
     * width unpacked from the high 16 bits of its entry.
     */
    private void paintTitled(final Graphics graphics) {
        final int left = this.panelX + 11;
        final int top = this.panelY + 7;
        final int width = this.contentWidth + 22;
        final int height = this.contentHeight + 14;
        if (this.animating) {
            this.paintAnimatedPanel(graphics, this.panelX, this.panelY, width, height);
            return;
        }
        drawFrame(graphics, this.panelX, this.panelY, width, height);
        int offset = 0;
        int y = top;
        graphics.setColor(4208709);
        this.textRenderer.drawCharsAt(graphics, this.title, 120 - (this.textRenderer.measureChars(this.title) >> 1), y);
        y += 14;
        for (int length = this.lineLengths.length, k = 0; k < length; ++k) {
            final int packed = this.lineLengths[k];
            final int charCount = packed & 0xFFFF;
            final int lineWidth;
            final int lineX = left + (this.contentWidth - (lineWidth = packed >> 16) >> 1);
            int margin;
            if (k == this.selectedIndex) {
                graphics.setColor(6576290);
                // The highlight extends a quarter of the slack on each side; contentWidth 100 and
                // a 60-pixel line give a margin of 10 and an 80-pixel bar.
                margin = this.contentWidth - lineWidth >> 2;
                graphics.fillRect(lineX - margin, y - 1, lineWidth + (margin << 1), 14);
                graphics.setColor(7594741);
            }
            else {
                graphics.setColor(4208709);
            }
            // offset walks the low 16-bit counts, which must still add up to text.length.
            this.textRenderer.drawCharsWrapped(graphics, this.text, offset, charCount, lineX, y);
            offset += charCount;
            y += 14;
        }
    }

    /**
     * Walks text once, drawing character by character. It tracks the current visual line, whose
     * fitting character count is found ahead of time, and the current color segment from
     * lineLengths and lineColors.
     */
    private void paintLines(final Graphics graphics, final int x, int y) {
        if (this.lineLengths == null || this.text == null || this.lineColors == null) {
            return;
        }
        int segment = 0;
        int color;
        // Only equality with 16777215 matters: those segments draw in 4208452, and all others in
        // 16267311.
        if (this.lineColors[0] == 16777215) {
            color = 4208452;
        }
        else {
            color = 16267311;
        }
        int segmentLength = this.lineLengths[0];
        int segmentPos = 0;
        int drawn = 0;
        int lineCount = 0;
        int drawX = 0;
        for (int length = this.text.length, j = 0; j < length; ++j) {
            // At the start of a new visual line, measures ahead until the width would overflow or
            // an '&' follows at least one counted character. An '&' at the very start of the line
            // is passed over rather than ending it.
            if (drawn >= lineCount) {
                // count how many characters fit on the next line
                int lineWidth = 0;
                lineCount = 0;
                for (int k = j; k < length; ++k) {
                    final char next = this.text[k];
                    if (next == '&') {
                        if (lineCount != 0) {
                            break;
                        }
                    }
                    else {
                        final int charAdvance = this.textRenderer.getCharAdvance(next);
                        if (lineWidth + charAdvance > this.contentWidth) {
                            break;
                        }
                        lineWidth += charAdvance;
                        ++lineCount;
                    }
                }
                if (centerText) {
                    drawX = x;
                }
                else {
                    drawX = 240 - lineWidth >> 1;
                }
                drawn = 0;
            }
            // segmentPos counts '&' too, so segment lengths include break characters, and the
            // segments must cover every character of text.
            if (segmentPos >= segmentLength) {
                segmentLength = this.lineLengths[++segment];
                segmentPos = 0;
                if (this.lineColors[segment] == 16777215) {
                    color = 4208452;
                }
                else {
                    color = 16267311;
                }
            }
            final char c = this.text[j];
            ++segmentPos;
            // '&' is never drawn and never moves y itself; a line ends when drawn reaches the
            // counted characters, which moves y down 14.
            if (c != '&') {
                this.textRenderer.drawCharShadowed(graphics, c, drawX, y, color, 16775912);
                drawX += this.textRenderer.getCharAdvance(c);
                if (++drawn >= lineCount) {
                    y += 14;
                }
            }
        }
    }

    /**
     * Draws three one-pixel outlines, each inset by one pixel, and fills the inside. It then
     * places Game.menu.rightBarImage at the four corners. The corners are skipped when the frame
     * is shorter than twice the image height, which also happens during early animation frames.
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(9395514);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(2103569);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(13289396);
        graphics.fillRect(x + 3, y + 3, width - 5, height - 5);
        final Image rightBarImage = Game.menu.rightBarImage;
        final int imageWidth = rightBarImage.getWidth();
        final int imageHeight = rightBarImage.getHeight();
        if (height < imageHeight << 1) {
            return;
        }
        // Anchor 36 is BOTTOM|LEFT, so the image's lower-left corner meets the frame's lower-left
        // corner. The other three corners go through GraphicsUtil.drawRegion with different
        // transform codes.
        graphics.drawImage(rightBarImage, x, y + height, Graphics.BOTTOM | Graphics.LEFT);
        GraphicsUtil.drawRegion(graphics, rightBarImage, 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT90, x, y, Graphics.TOP | Graphics.LEFT);
        GraphicsUtil.drawRegion(graphics, rightBarImage, 0, 0, imageWidth, imageHeight, Sprite.TRANS_ROT180, x + width, y, Graphics.TOP | Graphics.RIGHT);
        GraphicsUtil.drawRegion(graphics, rightBarImage, 0, 0, imageWidth, imageHeight, Sprite.TRANS_MIRROR, x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * -5 and 53 confirm: the box closes and the GameState from menuListener is entered with the
     * highlighted row. -2/56 and -1/50 move the highlight down and up, stopping at the ends.
     */
    private void handleListKey(final int key) {
        switch (key) {
            case -5:
            case 53: {
                this.state = 0;
                this.text = null;
                this.lineLengths = null;
                this.lineColors = null;
                if (this.menuListener == null) {
                    return;
                }
                final GameState gameState = this.menuListener.getEngine();
                if (gameState != null) {
                    gameState.onCallback(this.selectedIndex, 0, null);
                }
                return;
            }
            case -2:
            case 56: {
                if (this.selectedIndex < this.lineLengths.length - 1) {
                    ++this.selectedIndex;
                }
                return;
            }
            case -1:
            case 50: {
                if (this.selectedIndex > 0) {
                    --this.selectedIndex;
                }
                return;
            }
            default: {}
        }
    }

    /**
     * A dismiss key closes the box only after the animation ends and at least six paints have
     * passed. A separate check, which can run in the same call, compares key - 48 with
     * selectedKey. A match closes the box and enters the GameState with row 0, which close itself
     * refuses to do while selectedKey is set.
     */
    private void handleDigitKey(final int key) {
        if (!this.animating && this.timer > 5 && (key == -5 || key == 53)) {
            this.close();
        }
        if (this.selectedKey >= 0 && key - 48 == this.selectedKey) {
            this.selectedKey = -1;
            this.state = 0;
            this.text = null;
            this.lineLengths = null;
            this.lineColors = null;
            if (this.menuListener == null) {
                return;
            }
            final GameState gameState = this.menuListener.getEngine();
            if (gameState != null) {
                gameState.onCallback(0, 0, null);
            }
        }
    }

    /**
     * If a tutorial is pending, the box hides and the menu switches into its tutorial mode instead
     * of the usual hand-off, leaving the text buffers as they are. Otherwise a box bound to a
     * digit stays open. A choice (state 3) closes without entering the GameState because
     * handleConfirmKey reports its own result.
     */
    public void close() {
        if (Game.menu.tutorialPending) {
            Game.menu.tutorialPending = false;
            Game.menu.busy = true;
            Game.menu.updateMapOffset();
            Game.menu.directionActive = false;
            Game.menu.currentMode = 3;
            Game.menu.actionState = 0;
            Game.menu.applyState();
            Game.menu.showingTutorial = true;
            Game.menu.tutorialStep = 0;
            Game.menu.tutorialTicks = 0;
            // Stores 1 under a fixed counter name before the menu state is activated.
            Game.setCounter("\u6280\u80fd\u6559\u5b66", 1);
            Game.menu.activateState();
            this.state = 0;
            return;
        }
        if (this.selectedKey >= 0) {
            return;
        }
        this.text = null;
        this.lineLengths = null;
        this.lineColors = null;
        // The state is read before it is cleared so the choice case can be told apart.
        final int previousState = this.state;
        this.state = 0;
        if (previousState == 3) {
            return;
        }
        if (this.menuListener == null) {
            return;
        }
        final GameState gameState = this.menuListener.getEngine();
        if (gameState != null) {
            gameState.onCallback(0, 0, null);
        }
    }

    /**
     * close runs before onStart or onStop, so the listener sees the box already hidden. All four
     * navigation codes toggle, since there are only two rows.
     */
    private void handleConfirmKey(final int key) {
        switch (key) {
            case -5:
            case 53: {
                this.close();
                if (this.menuListener != null) {
                    if (this.confirmYes) {
                        this.menuListener.onStart();
                        return;
                    }
                    this.menuListener.onStop();
                }
                return;
            }
            case -2:
            case -1:
            case 50:
            case 56: {
                this.confirmYes = !this.confirmYes;
                return;
            }
            default: {}
        }
    }

    /**
     * Draws the header at (40, 149) and barCount bars whose bottoms line up at y 160, each 13
     * pixels further right and 3 taller. With barCount 3, the first pass only shifts x; bars of
     * height 10, 13 and 16 are then drawn at x 83, 96 and 109.
     */
    public void paintBars(final Graphics graphics, final int color) {
        graphics.setColor(color);
        this.textRenderer.drawCharsAt(graphics, this.headerText, 40, 149);
        int barX = 70;
        final int barCount = this.settings.barCount;
        int barHeight = 10;
        for (int i = 0; i <= barCount; ++i) {
            if (i > 0) {
                graphics.setColor(16777215);
                graphics.drawRect(barX, 160 - barHeight, 10, barHeight);
                graphics.setColor(4208452);
                graphics.fillRect(barX + 1, 160 - barHeight + 1, 8, barHeight - 2);
                barHeight += 3;
            }
            barX += 13;
        }
    }

    /**
     * Lays out three 35-pixel rows from y 125 inside a fixed frame. Row i reads options[2i] and
     * options[2i+1] as two text lines, or emptyText when the first is null. The highlighted row is
     * outlined, and the cursor image is drawn beside it at x 191.
     */
    public void paintOptions(final Graphics graphics, final int selected, final Image image, final boolean highlight) {
        graphics.setColor(10063438);
        graphics.drawRect(38, 90, 163, 140);
        graphics.setColor(15985094);
        this.textRenderer.drawCharsCentered(graphics, this.caption, 120, 99);
        int rowY = 125;
        int cursorY = 0;
        for (int i = 0; i < 3; ++i) {
            if (selected == i && highlight) {
                graphics.setColor(16777215);
                graphics.drawRect(39, rowY + 1, 161, 33);
                graphics.setColor(15292210);
                cursorY = rowY;
            }
            else {
                graphics.setColor(1776672);
                graphics.fillRect(39, rowY + 1, 161, 33);
                graphics.setColor(6776930);
            }
            this.textRenderer.drawNumber(graphics, i + 1, 44, rowY + 10);
            final int index;
            if (this.options[index = i << 1] != null) {
                this.textRenderer.drawCharsCentered(graphics, this.options[index], 120, rowY + 7);
                this.textRenderer.drawCharsCentered(graphics, this.options[index + 1], 120, rowY + 22);
            }
            else {
                this.textRenderer.drawCharsCentered(graphics, this.emptyText, 120, rowY + 10);
            }
            rowY += 35;
        }
        if (highlight) {
            graphics.drawImage(image, 191, cursorY + 28, 0);
        }
    }

    /**
     * Same layout and data as paintOptions with a different palette; the highlighted row is filled
     * rather than outlined.
     */
    public void paintOptionsDark(final Graphics graphics, final int selected, final Image image, final boolean highlight) {
        graphics.setColor(9196775);
        graphics.drawRect(38, 90, 163, 140);
        graphics.setColor(9132713);
        this.textRenderer.drawCharsCentered(graphics, this.caption, 120, 99);
        int rowY = 125;
        int cursorY = 0;
        for (int i = 0; i < 3; ++i) {
            if (selected == i && highlight) {
                graphics.setColor(15789467);
                graphics.fillRect(39, rowY + 1, 161, 33);
                graphics.setColor(13992508);
                cursorY = rowY;
            }
            else {
                graphics.setColor(11371863);
                graphics.fillRect(39, rowY + 1, 161, 33);
                graphics.setColor(6380642);
            }
            this.textRenderer.drawNumber(graphics, i + 1, 44, rowY + 10);
            final int index;
            if (this.options[index = i << 1] != null) {
                this.textRenderer.drawCharsCentered(graphics, this.options[index], 120, rowY + 7);
                this.textRenderer.drawCharsCentered(graphics, this.options[index + 1], 120, rowY + 22);
            }
            else {
                this.textRenderer.drawCharsCentered(graphics, this.emptyText, 120, rowY + 10);
            }
            rowY += 35;
        }
        if (highlight) {
            graphics.drawImage(image, 191, cursorY + 28, 0);
        }
    }
}
