/*
 * Draws the menus, dialogue panels and table overlays of a MIDP billiards game, laid out for a 240
 * by 320 screen, and keeps settings, money and rankings in the record store "3WINPool". Menu byte
 * arrays and the messages table feed drawMenuList and the other screen routines, which look text
 * up by index in messages[7] and break it into lines at '|' with splitLines. Shared state lives in
 * GameCanvas statics, while counters such as cursorStep, lockedFrame, figureStep, blinkPhase and
 * the pulse colour advance on each draw call, so calling a routine twice in one frame speeds up
 * its animation. The aim guide walks the cue ball's ghost through Ball.stepBalls and then draws
 * guide lines and a magnified mini view from where the walk stopped. saveGame and loadGame share
 * one byte layout, and loadGameData must run before drawing because it fills the ball colour,
 * cosine and square-root tables.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

public final class GameScreens {

    public static final int[][] stageBets = new int[][]{
        {10, 150, 200},
        {50, 150, 600},
        {100, 300, 1000},
        {150, 750, 1600},
        {200, 1000, 2000},
        {300, 2500, 3000},
        {400, 5000, 4000},
        {500, 7500, 5000}
    };
    public static int[][] lessonSettings = new int[][]{
        {4, 4, 4},
        {5, 8, 5},
        {6, 13, 5},
        {7, 18, 5},
        {8, 23, 5}
    };

    // 行0：光标帧序列；行1、行2：每帧的 x, y, 宽, 高
    public static int[][] selectAnimFrames = new int[][]{
            {0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1, 0},
            {0, 0, 18, 17, 18, 0, 18, 17, 36, 0, 18, 17, 54, 0, 18, 17, 72, 0, 14, 17, 86, 0, 10, 17, 96, 0, 7, 17, 103, 0, 4, 17},
            {0, 0, 18, 21, 18, 0, 16, 21, 34, 0, 12, 21, 46, 0, 7, 21, 53, 0, 11, 21, 64, 0, 18, 21, 82, 0, 19, 21, 101, 0, 17, 21, 118, 0, 11, 21, 129, 0, 8, 21, 137, 0, 11, 21, 148, 0, 16, 21}};
    public static byte[] quickMatchMenu = new byte[]{18, 19, 20, 61, 62, 0};

    /**
     * Items 12 and 13 are the two toggles that drawMenuList suffixes with text 72 or 73 from
     * musicEnabled and aimLineEnabled; the title is text 7 and the selection starts at 0.
     */
    public static byte[] optionsMenu = new byte[]{12, 13, 7, 61, 62, 0};

    /**
     * Five items, texts 46 to 50, under title 51; with a visible count below five, drawMenuList
     * shows only three rows around the selection and wraps at both ends.
     */
    public static byte[] lessonMenu = new byte[]{46, 47, 48, 49, 50, 51, 61, 62, 0};

    /**
     * Five items, texts 28 to 32, under title 34; as in every menu here, the last byte is the
     * selected index.
     */
    public static byte[] pauseMenu = new byte[]{28, 29, 30, 31, 32, 34, 61, 62, 0};

    /**
     * The title byte is -1, so drawMenuList reserves no title rows for this menu.
     */
    public static byte[] noticeMenu = new byte[]{-1, -1, -1, -1, 62, 0};

    /**
     * Items 84 and 85 under title 4, selection 0.
     */
    public static byte[] careerMenu = new byte[]{84, 85, 4, 61, 62, 0};

    public static byte[] angleOffsets = new byte[]{65, 65, 64, 64, 63, 63, 62, 62, 63, 63, 64, 64};

    public static byte[] speedSteps = new byte[]{86, 92, 98, 104, 110, 116, 110, 100, 86, 75};

    /**
     * Row 7 holds the labels indexed throughout this class, with [7][0] as the currency sign
     * placed before every amount, and row 8 holds longer dialogue containing '%p' and '%a'
     * markers. Text in every row uses '|' as the line break that splitLines splits on.
     */
    public static String[][] messages = new String[][]{
        {""},
        {""},
        {""},
        {""},
        {""},
        {""},
        {""},
        {"$", "比赛结果", "7:2……？", "7:3……？", "7:4……？", "7:5……？", "7:6……？", "设置", "帮助", "7:9……？", "7:10……？", "7:11……？", "音乐：", "瞄准线：", "7:14……？", "7:15……？", "7:16……？", "7:17……？", "7:18……？", "7:19……？", "7:20……？", "你想要再试一次吗？", "次剩余机会", "确定结束比赛？", "7:24……？", "是否采用安全球？", "7:26……？", "确定重新开始游戏？", "继续游戏", "游戏设置", "游戏帮助", "重新开始", "结束比赛", "退出游戏", "", "确定退出游戏？", "请选择击球颜色", "是否重新摆球？", "控制", "规则", "奖励说明", "7:41……？", "7:42……？", "7:43……？", "7:44……？", "姓名：", "操作技巧", "拉杆技巧", "跳球技巧", "回旋技巧", "操作进阶", "挑战技巧模式", "得分：", "排名：", "完成：", "1", "2", "3", "乔森", "卢克", "威廉", "7:61……？", "7:62……？", "是", "否", "7:65……？", "7:66……？", "7:67……？", "7:68……？", "7:69……？", "红色", "黄色", "开", "关", "7:74……？", "选择母球位置", "赌注", "最小赌注：", "最大赌注：", "您现有金钱：", "对不起，您的金钱不足！", "金钱总数合计", "你赢了", "你输掉了", "7:84……？", "7:85……？", "进球奖励", "组合进球", "连续进球", "反弹进球", "进球奖金合计", "恭喜你！|赢得了总冠军奖金$5000", "方向键：控制球杆准心。", "7:93……？", "7:94……？", "按 5 决定", "主  角", "7:97……？", "7:98……？", "电  脑", "隐藏人物开启", "茱迪", "大卫", "劳尔", "杰克", "泰托", "卡穆", "乔森", "卢克", "威廉"},
        {"为了赢得比赛，你必须违反常|规。因为这些高手是不会对没|有奖金的比赛有兴趣的，所以|必须用金钱作为诱饵。", "提示：请放置母球。", "8:2……？", "8:3……？", "通过左、右方向键和数字4，|6键可以控制球杆方向。现在|先瞄准红色球。", "看来你能完全掌握球杆操作了|，接下来开始击球，按5键激|活力量槽，当你觉得力度合适|时再按5键击打。", "做的好！看来你已经成为一个|台球手了！", "你要集中注意力将红色球打入|球袋。", "现在我来教你如何击打拉杆球|，先瞄准红色球。", "按0键可以调整击球点的位置，|在这个模式中按方向键来调节|球杆顶部击打母球的位置。", "可以尝试瞄准母球底部后用力|打球，母球会在打入红色球后|倒退将黄色球打入球袋。", "恭喜！你已经学会怎样击打拉|杆球啦！", "拉杆球看起来简单，但要熟练|运用可没那么容易。", "现在我来教你如何击打跳球，|先瞄准红色球。", "调整击球点位置，按0键打开。", "现在按*键将球杆移动到母球|上方，然后瞄准母球中心全力|击打。", "哇！好漂亮的跳球！", "不对！继续练习！", "现在我来教你如何击打回旋球|，并把红色球打入球袋，先瞄|准黑色球的右方。", "接着调整击球点位置。", "将球杆瞄准母球左下方位置，|要注意击球的力量，大概用力|量槽的百分之三十比较合适。", "看！这就是回旋球，很不可思|议吧！", "这可是不容易的，继续努力！", "这是个小技巧，你可以用1，3|键快速瞄准每个目标球，先瞄|准蓝色球。", "做的好！现在如果你想瞄准红|色球，最好的方法就是让球杆|转向180度，按#键可以办到，|试一下。", "太好了！怎么不用个有趣的方|法将球打进？", "非常好！用这些技巧，你可以|打败所有人！", "8:27……？", "%p将母球击出界外", "%p开球犯规。", "8:30……？", "%p犯规。", "%p犯规。", " %a可以在规定的范围内将|摆放母球摆放到任意位置", "8:34……？", "开球犯规并由%a继续开球。", "%a将黑球击入就可获得胜利！", "8:37……？", "%p犯规次数太多。", "%a最接近底线。", "母球的位置相同。", "%p犯规。", "%a赢得开球权。", "重新开始", "%a赢得开球权。", "%a击打红色球。", "%a击打黄色球。", "%a击打双色球。", "%a击打单色球。", "我选择红色球。", "我选择黄色球。", "%p拒绝安全球。", "最多只有三次机会", "希望你带了足够的现金，这样|比赛才会更加有趣。", "你的现金归我了，还要继续比|赛吗？", "你的小赌注把我皮夹里的钱都|给赢走了。", "能和你同台比赛，我很高兴！", "太好啦！这场比赛我赢了！", "你很有水平，看观众都被你吸|引了！", "这场比赛的胜利对我至关重|要！快开始吧！", "我欢迎你的下一次挑战！", "在这次比赛中我学到了很多东|西。", "快开始吧！这场比赛我一定会|赢你的！", "嘿！看来我运气不错！", "你的球技很好，我认输了。", "我希望你是个称职的对手。", "或许你应该回去再练练！", "能和你切磋球技，我感到非常|荣幸！", "战胜每个来挑战的对手是我的|责任。", "你的水平还可以，不过还需要|继续努力。", "不断的去接受挑战，这样才|能超越自己。", "我是乔森！很高兴和你见面！", "不好意思，我赢了！", "这是一场公平的比赛，你的确|很厉害。", "好运气不是每个人都有的！", "你的确是位难缠的对手。", "你发挥的很出色！我输了！", "在这里我是真正的主宰！你一|定会输的很惨！", "你的技术还没练到家，还是回|去练练再来吧！哈哈～！", "你是位出色的选手，你向观众|证明了你的实力！", "8:80……？", "8:81……？", "8:82……？", "8:83……？", "8:84……？", "8:85……？", "8:86……？", "8:87……？", "8:88……？", "8:89……？", "8:90……？"},
        {"9:0……？", "9:1……？", "9:2……？", "9:3……？", "9:4……？", "9:5……？", "9:6……？", "9:7……？", "9:8……？", "9:9……？", "9:10……？", "9:11……？", "9:12……？", "9:13……？", "9:14……？", "9:15……？", "9:16……？", "9:17……？", "9:18……？", "9:19……？", "9:20……？"},
        {"10:0……？", "10:1……？"},
        {"11:0……？", "左右方向键和数字4，6键|：控制球杆转动。|# 键：球杆旋转180度。|5 键：开始击球。|0 键：调整击球位置。|* 键：翻转球杆180度。|1,3键：自动瞄准。"},
        {"12:0……？", "进球奖励：在将第一个球打进球|袋中增加100分。|组合进球：将组合在一起的球|打进球袋每个球加200分。|连续进球：连续的将球打进球|袋，则每个球增加100分。|一杆多球：一杆之内将多个球|打入球袋增加500分。"},
        {"13:0……？", "这个模式中玩家要将球桌上|摆放着的七个单色球打进球|袋，另一个玩家要将七个双|色球打进球袋，然后将黑色|球打进球袋才能赢得游戏。"},
        {"14:0……？", "这个模式中玩家要将球桌上|摆放着的七个黄色球打进球|袋，另一个玩家要将七个红|色球打进球袋，然后将黑色|球打进球袋才能赢得游戏。"},
        {"15:0……？", "玩家要按照1－8号球的顺序|来击打并最后将9号球打进|球袋才能赢得游戏，如果在|开球后直接将9号球打进任|何一个球袋都算玩家或CPU获|胜。"},
        {"", "激动人心的比赛开始啦！在这|次比赛中，你以往所做出的努|力将接受考验。来自世界各地|的高手都集聚与此，丰厚的奖|金$5000让每个人都热血沸腾。"},
        {"17:0……？", "终于获胜了！你以你的实力证明|了这胜利是来自于你的技术|并非运气，你的确是一位出色的|台球手。", "17:2……？", "17:3……？"},
        {"", "在这个模式中，你将会掌握|各种击球技巧，从而不断的|提高自己并成为一名出色的|台球手。"}
    };
    /**
     * Indexed by progress[2] on the win screen, so that value must lie in 0..3.
     */
    public static String[] modeNames = new String[]{
        "美式8球",
        "英式8球",
        "九球模式",
        "挑战技巧模式"};

    /**
     * Set only while drawAimGuide has the Graphics translated for the mini view and calls
     * drawBallsAnimated.
     */
    public static boolean inMiniView = false;
    /**
     * Focus point of the mini view in map pixels, recomputed by each drawAimGuide call that runs
     * with the aim line enabled.
     */
    public static int aimX;
    public static int aimY;
    /**
     * Screen rectangle of the mini view: 48 by 72 pixels from (7, 248), so its bottom edge lands
     * on row 320, the bottom of a 320-row screen.
     */
    public static int miniMapX = 7;
    public static int miniMapY = 248;
    public static int miniMapWidth = 48;
    public static int miniMapHeight = 72;
    /**
     * Size of the map the mini view pans over; drawAimGuide clamps the window so it never shows
     * past these bounds.
     */
    public static int mapWidth = 240;
    public static int mapHeight = 320;

    /**
     * Frames sit in a grid as wide as the image allows, columns = imageWidth / width, and frame f
     * is the cell at column f % columns, row f / columns. The whole image is drawn shifted so that
     * cell lands on (x, y) under a one-cell clip. Example: a 100-pixel-wide sheet with width 25
     * has 4 columns, so frame 5 is column 1, row 1 and the image goes to (x - 25, y - height).
     * Afterwards the clip is a screen-sized rectangle whose left edge is x.
     */
    public static final void drawSpriteFrame(Graphics g, int x, int y, int width, int height, int frame, Image image, int anchor) {
        int columns = image.getWidth() / width;
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
        g.drawImage(image, x - frame % columns * width, y - frame / columns * height, anchor);
        g.setClip(x, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.clipRect(x, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Frames here lie in one horizontal strip, frame f starting at source x f * width with no wrap
     * to further rows. The region is drawn inside a one-frame clip, and the clip is then widened
     * to a screen-sized rectangle starting at x, as in drawSpriteFrame.
     */
    public static final void drawFrameMirrored(Graphics g, int x, int y, int width, int height, int frame, Image image, int anchor) {
        image.getWidth();
        g.setClip(x, y, width, height);
        g.clipRect(x, y, width, height);
        // 水平镜像绘制
        g.drawRegion(image, frame * width, 0, width, height, 2, x, y, anchor);
        g.setClip(x, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.clipRect(x, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Anchor 1 | 32 is HCENTER | BOTTOM, so (x, y) is the bottom middle of the image; the list
     * screens use it for the triangle above a page.
     */
    public static final void drawImageAt(Graphics g, int x, int y, Image image) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(image, x, y, 1 | 32);
    }

    /**
     * Anchor 17 is HCENTER | TOP, so the triangle that drawImageAt places above a list hangs from
     * (x, y) here, turned upside down below the list.
     */
    public static final void drawFlippedCentered(Graphics g, int x, int y, Image image) {
        drawImageFlipped(g, image, x, y, 17, 16384);
    }

    /**
     * Transform 1 is the MIDP mirror-plus-rotate-180 transform, which turns the whole image upside
     * down. The clip is set to the full screen first so a cell clip left by a sprite routine does
     * not cut the image.
     */
    public static final void drawImageFlipped(Graphics g, Image image, int x, int y, int anchor, int flags) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, x, y, anchor);
        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * The clip is reset first so a cell clip left by drawSpriteFrame does not crop the table;
     * anchor 4 | 16 is LEFT | TOP.
     */
    public static final void drawTable(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Shifts right by tableOffsetX for this draw and back afterwards, leaving the translation as it
        // was.
        g.translate(GameCanvas.tableOffsetX, 0);
        g.drawImage(GameCanvas.tableImage, 0, 0, 4 | 16);
        g.translate(-GameCanvas.tableOffsetX, 0);
    }

    /**
     * '|' ends a line, and so does '\r' when followed by '\n'. Text after the last separator
     * becomes a final line, but an empty tail does not: "ab|c" gives ["ab", "c"], "ab|" gives
     * ["ab"], "a||b" gives ["a", "", "b"] and "" gives an empty array. After a "\r\n" pair the
     * '\n' stays at the start of the next line.
     */
    public static final String[] splitLines(String text) {
        Vector lines = new Vector();
        int start = 0;
        int i = 0;

        while(i < text.length()) {
            if (text.charAt(i) == '|' || text.charAt(i) == '\r' && text.charAt(i + 1) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }

            ++i;
        }

        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Screen endpoints of the three strokes drawCueStick draws, recomputed on every call.
     */
    public static int lineX1;
    public static int lineY1;
    public static int lineX2;
    public static int lineY2;
    public static int line2X1;
    public static int line2Y1;
    public static int line2X2;
    public static int line2Y2;
    public static int line3X1;
    public static int line3Y1;
    public static int line3X2;
    public static int line3Y2;
    /**
     * Where the stroke being drawn crosses a screen edge, as worked out by drawCueStick's
     * clipping.
     */
    public static int clipX;
    public static int clipY;

    // 瞄准线超出屏幕时截到屏幕边缘
    public static final void drawCueStick(Graphics g) {
        // The aim angle is used on the 256-step circle that sinLookup wraps over with & 255.
        int angle = GameCanvas.angleOf(GameCanvas.aimDirection[1], GameCanvas.aimDirection[0]);
        boolean thick = false;
        int dx = 0;
        int dy = 0;
        int sideDx = 0;
        int sideDy = 0;
        // Seven bands split 10..245: the four diagonal ones set thick and a second offset, the
        // three near-axis ones shift the first stroke only. Outside 10..245 the first stroke moves
        // one pixel down and the line is two strokes wide. Example: angle 100 falls in 74..116, so
        // the first stroke moves by (1, -1), a second by (0, -1), and with the unshifted third the
        // stick is three lines wide.
        if (angle >= 10 && angle <= 245) {
            if (angle < 52) {
                thick = true;
                dx = 1;
                dy = 1;
                sideDx = 1;
            } else if (angle < 74) {
                dx = 1;
            } else if (angle < 117) {
                thick = true;
                dx = 1;
                dy = -1;
                sideDy = -1;
            } else if (angle < 138) {
                dy = -1;
            } else if (angle < 181) {
                thick = true;
                dx = -1;
                dy = -1;
                sideDx = -1;
            } else if (angle < 202) {
                dx = -1;
            } else {
                thick = true;
                dx = -1;
                dy = 1;
                sideDy = 1;
            }
        } else {
            dy = 1;
        }

        // Adding 128, half of the 256 steps, turns the angle round, so the stick runs 75 table
        // units from the tip on the side opposite the aim. Both products are shifted right 14
        // bits, so a table value of 16384 gives the full 75 units; x uses GameCanvas.sinFixed and
        // y uses sinLookup of the same turned angle.
        angle += 128;
        int endX = GameCanvas.cueTipX + (GameCanvas.sinFixed(angle) * 75 >> 14);
        int endY = GameCanvas.cueTipY - (sinLookup(angle) * 75 >> 14);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // 0xB08050 in RGB, used for all three strokes.
        g.setColor(11567184);
        // Table to screen mapping: x * 22 / 9 + lineOffsetX and y * 174 / 71 + 5, so table point
        // (90, 71) lands at (220 + lineOffsetX, 179). This first stroke is shifted by (dx, dy).
        lineX1 = GameCanvas.cueTipX * 22 / 9 + GameCanvas.lineOffsetX + dx;
        lineY1 = GameCanvas.cueTipY * 174 / 71 + 5 + dy;
        lineX2 = endX * 22 / 9 + GameCanvas.lineOffsetX + dx;
        lineY2 = endY * 174 / 71 + 5 + dy;

        // A far end past the right edge is cut where the stroke meets x = screenWidth, falling
        // back to the top or bottom edge when that crossing lies off screen; otherwise a far end
        // below the bottom is cut at the bottom edge or, when that crossing lies left of 0, at the
        // left edge. Example: (200, 100) to (280, 60) on a 240-wide screen gives clipY = 100 - 40
        // * 40 / 80 = 80, so the line ends at (239, 80). Column 239 and row 319 match a 240 by 320
        // screen.
        try {
            if (lineX2 > GameCanvas.screenWidth) {
                clipY = lineY1 - (GameCanvas.screenWidth - lineX1) * (lineY1 - lineY2) / (lineX2 - lineX1);
                if (clipY >= 0 && clipY <= GameCanvas.screenHeight) {
                    g.drawLine(lineX1, lineY1, 239, clipY);
                } else if (clipY < 0) {
                    clipX = lineX1 + lineY1 * (lineX2 - lineX1) / (lineY1 - lineY2);
                    g.drawLine(lineX1, lineY1, clipX, 0);
                } else {
                    clipX = (GameCanvas.screenHeight - lineY1) * (lineX2 - lineX1) / (lineY2 - lineY1) + lineX1;
                    g.drawLine(lineX1, lineY1, clipX - 1, 319);
                }
            } else if (lineY2 > GameCanvas.screenHeight) {
                clipX = lineX1 + (GameCanvas.screenHeight - lineY1) * (lineX2 - lineX1) / (lineY2 - lineY1);
                if (clipX >= 0 && clipX <= GameCanvas.screenWidth) {
                    g.drawLine(lineX1, lineY1, clipX, 319);
                } else if (clipX < 0) {
                    clipY = lineY1 + lineX1 * (lineY2 - lineY1) / (lineX1 - lineX2);
                    g.drawLine(lineX1, lineY1, 0, clipY);
                }
            } else {
                g.drawLine(lineX1, lineY1, lineX2, lineY2);
            }
        } catch (Exception e) {
            // Integer division by zero in a crossing formula, when both ends share the x or y it
            // divides by, lands here and skips only this stroke.
            System.out.println("debug =   " + e);
        }

        // Diagonal bands add this second stroke, shifted by (sideDx, sideDy) and cut at the edges
        // the same way, to widen the line.
        if (thick) {
            line2X1 = GameCanvas.cueTipX * 22 / 9 + GameCanvas.lineOffsetX + sideDx;
            line2Y1 = GameCanvas.cueTipY * 174 / 71 + 5 + sideDy;
            line2X2 = endX * 22 / 9 + GameCanvas.lineOffsetX + sideDx;
            line2Y2 = endY * 174 / 71 + 5 + sideDy;

            try {
                if (line2X2 > GameCanvas.screenWidth) {
                    clipY = line2Y1 - (GameCanvas.screenWidth - line2X1) * (line2Y1 - line2Y2) / (line2X2 - line2X1);
                    if (clipY >= 0 && clipY <= GameCanvas.screenHeight) {
                        g.drawLine(line2X1, line2Y1, 239, clipY);
                    } else if (clipY < 0) {
                        clipX = line2X1 + line2Y1 * (line2X2 - line2X1) / (line2Y1 - line2Y2);
                        g.drawLine(line2X1, line2Y1, clipX, 0);
                    } else {
                        clipX = (GameCanvas.screenHeight - line2Y1) * (line2X2 - line2X1) / (line2Y2 - line2Y1) + line2X1;
                        g.drawLine(line2X1, line2Y1, clipX - 1, 319);
                    }
                } else if (line2Y2 > GameCanvas.screenHeight) {
                    clipX = line2X1 + (GameCanvas.screenHeight - line2Y1) * (line2X2 - line2X1) / (line2Y2 - line2Y1);
                    if (clipX >= 0 && clipX <= GameCanvas.screenWidth) {
                        g.drawLine(line2X1, line2Y1, clipX, 319);
                    } else if (clipX < 0) {
                        clipY = line2Y1 + line2X1 * (line2Y2 - line2Y1) / (line2X1 - line2X2);
                        g.drawLine(line2X1, line2Y1, 0, clipY);
                    }
                } else {
                    g.drawLine(line2X1, line2Y1, line2X2, line2Y2);
                }
            } catch (Exception e) {
                System.out.println("debug =   " + e);
            }
        }

        // The third stroke is the unshifted centre line, drawn for every angle.
        line3X1 = GameCanvas.cueTipX * 22 / 9 + GameCanvas.lineOffsetX;
        line3Y1 = GameCanvas.cueTipY * 174 / 71 + 5;
        line3X2 = endX * 22 / 9 + GameCanvas.lineOffsetX;
        line3Y2 = endY * 174 / 71 + 5;

        try {
            if (line3X2 > GameCanvas.screenWidth) {
                clipY = line3Y1 - (GameCanvas.screenWidth - line3X1) * (line3Y1 - line3Y2) / (line3X2 - line3X1);
                if (clipY >= 0 && clipY <= GameCanvas.screenHeight) {
                    g.drawLine(line3X1, line3Y1, 239, clipY);
                } else if (clipY < 0) {
                    clipX = line3X1 + line3Y1 * (line3X2 - line3X1) / (line3Y1 - line3Y2);
                    g.drawLine(line3X1, line3Y1, clipX, 0);
                } else {
                    clipX = (GameCanvas.screenHeight - line3Y1) * (line3X2 - line3X1) / (line3Y2 - line3Y1) + line3X1;
                    g.drawLine(line3X1, line3Y1, clipX - 1, 319);
                }
            } else if (line3Y2 > GameCanvas.screenHeight) {
                clipX = line3X1 + (GameCanvas.screenHeight - line3Y1) * (line3X2 - line3X1) / (line3Y2 - line3Y1);
                if (clipX >= 0 && clipX <= GameCanvas.screenWidth) {
                    g.drawLine(line3X1, line3Y1, clipX, 319);
                } else if (clipX < 0) {
                    clipY = line3Y1 + line3X1 * (line3Y2 - line3Y1) / (line3X1 - line3X2);
                    g.drawLine(line3X1, line3Y1, 0, clipY);
                }
            } else {
                g.drawLine(line3X1, line3Y1, line3X2, line3Y2);
            }
        } catch (Exception e) {
            System.out.println("debug =   " + e);
        }

    }

    /**
     * Ball colours come from ballColors[ball]. Balls above 8 are a base disc in ballColors[0] with
     * a 5-pixel band of their own colour across the middle. The clip is left on that band, so for
     * them the highlight discs also stay inside the band. Callers reset the clip afterwards.
     */
    public static final void drawBall(Graphics g, int ball, int x, int y, int size) {
        g.setClip(x, y, size, size);
        // White minus the colour is the per-channel complement, since no channel exceeds 255 and
        // nothing borrows.
        int shade = 16777215 - GameCanvas.ballColors[ball];
        // Each channel of the complement is shifted down two bits within its own byte, a quarter
        // of that channel's headroom, so adding it to the colour lightens without carrying into
        // the next channel. Example: 0x800000 gives complement 0x7FFFFF and highlight 0x1F3F3F, so
        // the first inner disc is 0x9F3F3F.
        int highlight = (shade & 16711680) >> 2 & 16711680 | (shade & '\uff00') >> 2 & '\uff00' | (shade & 255) >> 2 & 255;
        if (ball > 8) {
            g.setColor(GameCanvas.ballColors[0]);
        } else {
            g.setColor(GameCanvas.ballColors[ball]);
        }

        g.fillArc(x, y, size, size, 0, 360);
        if (ball > 8) {
            // The band covers rows y + size / 2 - 2 to y + size / 2 + 2; for size 9 that is y + 2
            // to y + 6.
            g.setClip(x, y + (size >> 1) - 2, size, 5);
            g.setColor(GameCanvas.ballColors[ball]);
            g.fillArc(x, y, size, size, 0, 360);
        }

        g.setColor(GameCanvas.ballColors[ball] + highlight);
        // The first highlight disc is inset one pixel and 4 pixels narrower, 5 wide for size 9.
        g.fillArc(x + 1, y + 1, size - 4, size - 4, 0, 360);
        // Doubling the quarter keeps each channel inside its byte, at most 0x7E, so the second,
        // smaller disc is lighter still: 0x800000 becomes 0xBE7E7E. For size 9 this disc is 2
        // pixels wide.
        shade = highlight << 1;
        g.setColor(GameCanvas.ballColors[ball] + shade);
        g.fillArc(x + 2, y + 2, size - 7, size - 7, 0, 360);
    }

    /**
     * drawRect covers width + 1 by height pixels, so white lines sit at rows y and y + height - 1,
     * and the fill between them also covers the left column. Every caller in this class passes x 0
     * with the screen width, so the right border falls just past the screen and only the top and
     * bottom lines show.
     */
    public static final void drawPanel(Graphics g, int x, int y, int width, int height, int color) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.drawRect(x, y, width, height - 1);
        g.setColor(color);
        g.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * Black screen with the loading text centred on x, its top at half the screen height.
     */
    public static final void drawLoading(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        g.drawString("加载中……", GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 1 | 16);
    }

    /**
     * Eight by ten tiles of 32 pixels cover 256 by 320, enough for a 240-wide screen.
     */
    public static final void drawScoreScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 8; ++col) {
            for(int row = 0; row < 10; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 32, row * 32, 4 | 16);
            }
        }

        g.setColor(16777215);
        g.drawString(messages[7][1], 120, 8, 1 | 16);
        int total = 0;
        int y = 35;

        // Four bonus rows, 20 pixels apart from y 35: text 86 + i with its count from
        // bonusTable[0][i], then '$' with the amount from bonusTable[1][i], which is added to
        // total.
        for(int i = 0; i < 4; ++i) {
            g.drawString(messages[7][86 + i] + " x" + GameCanvas.bonusTable[0][i], 40, y, 0);
            g.drawString(": " + messages[7][0] + GameCanvas.bonusTable[1][i], 140, y, 0);
            total += GameCanvas.bonusTable[1][i];
            y += 20;
        }

        // The total row lands at y 115 and the money row, text 81 with progress[3], at y 135.
        g.drawString(messages[7][90], 40, y, 0);
        g.drawString(": " + messages[7][0] + total, 140, y, 0);
        y += 20;
        g.drawString(messages[7][81], 40, y, 0);
        g.drawString(": " + messages[7][0] + GameCanvas.progress[3], 140, y, 0);
        // Frame 0 of the soft-key strip goes in the bottom-left corner.
        drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
    }

    /**
     * Draws in the current colour, which drawPulsingZone sets, in table coordinates shifted right
     * by tableOffsetX. In gameMode 1 only baulkOnly draws anything: a line at y 223 and the lower
     * half of a 55 by 52 arc beneath it. Any other mode draws a rectangle 130 wide from x 30
     * between top and screenHeight - 27. The clip set here is left for the caller to reset.
     */
    public static final void drawPlacementZone(Graphics g) {
        g.translate(GameCanvas.tableOffsetX, 0);
        int bottom;
        if (GameCanvas.gameMode == 1) {
            if (GameCanvas.baulkOnly) {
                g.setClip(15, 196, 140, 90);
                g.drawLine(68, 223, 123, 223);
                g.drawArc(68, 201, 55, 52, 180, 180);
            }
        } else {
            int top;
            // baulkOnly limits the rectangle to the part from y 224 down; otherwise it starts at
            // 27, and on a 320-row screen it ends at 293.
            if (GameCanvas.baulkOnly) {
                top = 224;
            } else {
                top = 27;
            }

            bottom = GameCanvas.screenHeight - 27;
            // The clip is one row taller than bottom - top because drawRect covers height + 1
            // rows, which keeps the rectangle's bottom edge visible.
            g.setClip(30, top, 131, bottom - top + 1);
            g.drawRect(30, top, 130, bottom - top);
        }

        g.translate(-GameCanvas.tableOffsetX, 0);
    }

    /**
     * Moves pulseColor one step toward pulseTarget per call, changing each channel by half the gap plus
     * one, which never overshoots: 0 toward 100 goes 51, 76, 89, 95, 98, 100. Once it arrives,
     * pulseTarget flips between pulseColorA and pulseColorB, so the colour keeps pulsing between those two.
     */
    public static final void drawPulsingZone(Graphics g) {
        if (GameCanvas.pulseTarget != GameCanvas.pulseColor) {
            // Both colours are unpacked into 0..255 channels so each channel steps on its own.
            int[] target = new int[]{(GameCanvas.pulseTarget & 16711680) >> 16, (GameCanvas.pulseTarget & '\uff00') >> 8, GameCanvas.pulseTarget & 255};
            int[] current = new int[]{(GameCanvas.pulseColor & 16711680) >> 16, (GameCanvas.pulseColor & '\uff00') >> 8, GameCanvas.pulseColor & 255};

            for(int i = 0; i < 3; ++i) {
                if (current[i] < target[i]) {
                    current[i] += (target[i] - current[i] >> 1) + 1;
                } else if (current[i] > target[i]) {
                    current[i] -= (current[i] - target[i] >> 1) + 1;
                }
            }

            GameCanvas.pulseColor = current[0] << 16 | current[1] << 8 | current[2];
        } else {
            // On the call where the colour arrives, only the target swaps and the zone is drawn in
            // the unchanged colour; the next call starts moving toward the other colour.
            GameCanvas.pulseTarget = GameCanvas.pulseTarget != GameCanvas.pulseColorA ? GameCanvas.pulseColorA : GameCanvas.pulseColorB;
        }

        g.setColor(GameCanvas.pulseColor);
        drawPlacementZone(g);
    }

    /**
     * menu holds the item ids followed by four trailing bytes: title id (-1 for none), two bytes
     * not read here, and the selected index. quickMatchMenu {18, 19, 20, 61, 62, 0} is items 18 and
     * 19, title 20 and selection 0. A top of -1 centres the block on a 320-pixel screen, and a
     * visible of -1 shows every item.
     */
    public static final void drawMenuList(Graphics g, byte[] menu, boolean withBackground, int top, int visible) {
        // The last four bytes are not items, so lessonMenu's nine bytes give count 5.
        int count = menu.length - 4;
        byte titleId = menu[count + 0];
        byte selected = menu[count + 3];
        if (visible == -1) {
            visible = count;
        }

        int titleHeight = 0;
        int totalHeight = 0;
        String title = null;
        if (titleId != -1) {
            title = messages[7][titleId];
            // For title 21 with matchType at 1, progress[5] and text 22 are appended on a new line. An
            // empty title gets no leading break.
            if (GameCanvas.matchType == 1 && titleId == 21) {
                if (!title.equals("")) {
                    title = title + "|";
                }

                title = title + GameCanvas.progress[5];
                title = title + messages[7][22];
            }

            // Each title line takes 20 pixels, plus 5 pixels of spacing under the title.
            titleHeight = GameCanvas.countLines(title) * 20 + 5;
            totalHeight += titleHeight;
        }

        // Example: quickMatchMenu with a one-line title is 25 + 2 * 20 = 65 pixels high, so a top
        // of -1 becomes (320 - 65) / 2 = 127.
        totalHeight += 20 * count;
        if (top == -1) {
            top = (320 - totalHeight) / 2;
        }

        // Three by six tiles of 96 by 64 cover the screen; the panel runs from 3 pixels above top
        // for totalHeight + 4 rows.
        if (withBackground) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            for(int col = 0; col < 3; ++col) {
                for(int row = 0; row < 6; ++row) {
                    g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
                }
            }

            drawPanel(g, 0, top - 3, GameCanvas.screenWidth, totalHeight + 4, 0);
        }

        // When items are hidden, a triangle goes above the list and the rows move down 20 pixels
        // to make room.
        if (count > visible) {
            drawImageAt(g, 120, top + 5, GameCanvas.triangleImage);
            top += 20;
        }

        if (titleId != -1) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.setFont(GameCanvas.defaultFont);
            String[] titleLines = splitLines(title);

            for(int i = 0; i < titleLines.length; ++i) {
                g.drawString(titleLines[i], 120, top + i * 20, 1 | 16);
            }

            top += titleHeight;
        }

        int first;
        int last;
        // A scrolling list shows exactly three rows centred on the selection, whatever visible
        // says. Example: lessonMenu with selection 0 shows indices -1, 0 and 1, which wrap to
        // items 50, 46 and 47.
        if (count <= visible) {
            first = 0;
            last = count - 1;
        } else {
            first = selected - 1;
            last = selected + 1;
        }

        for(int index = first; index <= last; ++index) {
            // Only the row whose index equals the selection byte is highlighted, filled 0x444466
            // with 0x9999CC lines above and below; a wrapped row at -1 or count never matches.
            if (index == menu[count + 3]) {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(4473958);
                g.fillRect(0, top - 1, GameCanvas.screenWidth, 20);
                g.setColor(10066380);
                g.drawLine(0, top - 2, GameCanvas.screenWidth, top - 2);
                g.drawLine(0, top + 20 - 2, GameCanvas.screenWidth, top + 20 - 2);
            }

            // 超出范围时循环取首尾项
            byte item;
            if (index < 0) {
                item = menu[count - 1];
            } else if (index >= count) {
                item = menu[0];
            } else {
                item = menu[index];
            }

            String text = messages[7][item];
            // Items 12 and 13 show a toggle: text 72 when musicEnabled or aimLineEnabled is true, and 73
            // when it is false.
            if (item == 12) {
                text = text + messages[7][GameCanvas.musicEnabled ? 72 : 73];
            } else if (item == 13) {
                text = text + messages[7][GameCanvas.aimLineEnabled ? 72 : 73];
            }

            g.setColor(16777215);
            g.setFont(GameCanvas.defaultFont);
            String[] lines = splitLines(text);

            for(int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], 120, i * 20 + top - 2, 1 | 16);
            }

            top += 20;
        }

        // The downward triangle hangs just below the last row drawn.
        if (count > visible) {
            drawFlippedCentered(g, 120, top, GameCanvas.triangleImage);
        }

    }

    /**
     * Character indices in nine slots 54 pixels apart; a -1 slot gets no frame. With rollOffset
     * -122 slot i starts at x -122 + 54i, so slot 4 starts at 94 and its centre, 94 + 26 = 120,
     * lies under the cursor.
     */
    public static int[] rollSlots = new int[]{6, 7, 8, 0, 1, 2, 3, 4, 5};
    /**
     * Resting x of slot 0; drawCharSelect moves it 10 pixels per frame while the row rolls.
     */
    public static int rollOffset = -122;
    /**
     * Frame of the selection cursor, taken from selectAnimFrames[0][cursorStep] each call.
     */
    public static int cursorFrame = 0;
    public static int cursorStep = 0;

    public static final void drawCharSelect(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        g.drawImage(GameCanvas.menuPartImages[5], 0, 16, 4 | 16);
        drawShadowText(g, "选择一名角色", 120, 17, 1 | 16);

        // cursorStep walks selectAnimFrames[0], which runs 0..7..0. Frame f's rectangle is
        // selectAnimFrames[1][4f..4f+3], so frame 2 is (36, 0, 18, 17), drawn with its left edge at x
        // 111.
        if (cursorStep < selectAnimFrames[0].length - 1) {
            cursorStep++;
        } else {
            cursorStep = 0;
        }
        cursorFrame = selectAnimFrames[0][cursorStep];

        // The cursor frame is centred on x 120 by subtracting half its width, 17 pixels above the
        // slot row.
        drawSpriteAt(g, selectAnimFrames[1][4 * cursorFrame], selectAnimFrames[1][1 + 4 * cursorFrame],
                selectAnimFrames[1][2 + 4 * cursorFrame], selectAnimFrames[1][3 + 4 * cursorFrame],
                120 - selectAnimFrames[1][2 + 4 * cursorFrame] / 2,
                rollY - 17, GameCanvas.menuPartImages[0]);

        // 角色列表滚动动画，结束后循环移位
        if (rollCounter > 0) {
            // Each frame with rollCounter above zero slides the row 10 pixels and counts up. When
            // the count reaches 7 the offset snaps back to -122 and rollSlots rotates one place, a
            // left roll moving the first entry to the end and a right roll moving the last to the
            // front. portraitRollIdle is false for the frames in between.
            if (rollLeft) {
                rollOffset -= 10;
            } else {
                rollOffset += 10;
            }

            ++rollCounter;
            GameCanvas.portraitRollIdle = false;
            if (rollCounter >= 7) {
                GameCanvas.portraitRollIdle = true;
                rollCounter = 0;
                rollOffset = -122;
                int moved;
                if (rollLeft) {
                    moved = rollSlots[0];

                    for(int i = 0; i < rollSlots.length - 1; ++i) {
                        rollSlots[i] = rollSlots[i + 1];
                    }

                    rollSlots[rollSlots.length - 1] = moved;
                } else {
                    moved = rollSlots[rollSlots.length - 1];

                    for(int i = rollSlots.length - 1; i >= 1; --i) {
                        rollSlots[i] = rollSlots[i - 1];
                    }

                    rollSlots[0] = moved;
                }
            }
        }
        // Slot frames are drawn before drawCharacterSlots so portraits and names land on top of
        // them.
        for(int i = 0; i < rollSlots.length; ++i) {
            if (rollSlots[i] != -1) {
                drawSlotFrame(g, rollOffset + 54 * i, rollY);
            }
        }
        drawCharacterSlots(g);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        // Both soft-key labels are shadowed text in the bottom corners.
        drawShadowText(g, "确认", 2, 300, 4 | 16);
        drawShadowText(g, "取消", 200, 300, 4 | 16);
    }

    /**
     * Copies the width by height region at (srcX, srcY) of the image to (x, y) by drawing the
     * whole image offset under a clip of that size; the clip stays set afterwards.
     */
    public static final void drawSpriteAt(Graphics g, int srcX, int srcY, int width, int height, int x, int y, Image image) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 4 | 16);
    }

    /**
     * The clip is reset first so a portrait clip left by an earlier slot does not crop this frame.
     */
    public static final void drawSlotFrame(Graphics g, int x, int y) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.drawImage(GameCanvas.slotFrameImage, x, y, 4 | 16);
    }

    /**
     * Frame 0..11 of the locked-slot animation in selectAnimFrames[2], advanced once per
     * drawCharacterSlots call.
     */
    public static int lockedFrame = 0;
    /**
     * Top of the slot row: the cursor sits at rollY - 17, locked sprites at rollY + 20 and names
     * around rollY + 54.
     */
    public static int rollY = 175;
    /**
     * Locked slots show the shared selectAnimFrames[2] animation: 12 frames, with lockedFrame 0..11
     * advanced once per call. Unlocked slots show portrait frame rollSlots[i] and name text 101 +
     * rollSlots[i]. step only records how far the loop got, for the message printed on failure.
     */
    public static final void drawCharacterSlots(Graphics g) {
        int step = 0;

        try {
            for(int i = 0; i < rollSlots.length; ++i) {
                // Lock state comes from GameCanvas.isUnlocked for the character held in slot i.
                if (!GameCanvas.isUnlocked(rollSlots[i])) {
                    step = 1;
                    // The locked sprite is centred on the slot's middle, x + 26, by subtracting
                    // half the frame's width.
                    drawSpriteAt(g, selectAnimFrames[2][4 * lockedFrame], selectAnimFrames[2][1 + 4 * lockedFrame],
                                 selectAnimFrames[2][2 + 4 * lockedFrame], selectAnimFrames[2][3 + 4 * lockedFrame],
                                 rollOffset + i * 54 + 26 - selectAnimFrames[2][2 + 4 * lockedFrame] / 2,
                                 rollY + 20, GameCanvas.lockedSlotImage);
                    step = 3;
                } else {
                    // Portraits are 38 by 47 cells of rollPortraitImage chosen by the character
                    // index, inset 7 pixels into the slot.
                    drawSpriteFrame(g, rollOffset + 54 * i + 7, rollY + 7, 38, 47,
                                    rollSlots[i], GameCanvas.rollPortraitImage, 4 | 16);
                    step = 4;
                    // The name is clipped to the 52-pixel slot width, so a long name stays out of
                    // the neighbouring slots.
                    g.setClip(rollOffset + 54 * i, rollY + 57, 52, 20);
                    drawShadowText(g, messages[7][101 + rollSlots[i]],
                                    rollOffset + 54 * i + 26, rollY + 54, 1 | 16);
                    step = 5;
                }
            }

            // Advancing after the loop keeps every locked slot on the same frame during one call.
            if (lockedFrame < 11) {
                ++lockedFrame;
            } else {
                lockedFrame = 0;
            }
        } catch (Exception e) {
            System.out.println("debug= " + step);
        }

    }

    /**
     * Little-endian: Java evaluates the left operand first, so the first byte read is the low one
     * and bytes 0x34, 0x12 give 0x1234. The result is cast to a signed short, and a read error
     * prints and yields 0.
     */
    public static final short readShort(DataInputStream in) {
        try {
            return (short)(in.readUnsignedByte() | in.readUnsignedByte() << 8);
        } catch (IOException e) {
            System.out.println("a_short_getcounter: " + e);
            return 0;
        }
    }

    /**
     * Resources are found by the absolute path "/res/" followed by the id in decimal; the string's
     * class only serves to reach getResourceAsStream.
     */
    public static final DataInputStream openResource(int id) {
        String path = "/res/" + String.valueOf(id);
        return new DataInputStream(path.getClass().getResourceAsStream(path));
    }

    /**
     * Layout: a little-endian short count, count little-endian int offsets, then the data, with
     * offsets measured from the start of the data. Entry index spans offset[index] to offset[index
     * + 1], so index + 1 must be below count. After the two ints the stream sits at 2 + 4 * (index
     * + 2), and the second skip lands on 2 + 4 * count + offset. Example: count 3, offsets {0, 10,
     * 25}, index 1 gives length 15 and a skip of 10 to byte 24. Any failure prints and returns
     * null.
     */
    public static final byte[] readResourceBytes(int id, int index) {
        DataInputStream in = openResource(id);
        byte[] data = (byte[])null;
        short count = readShort(in);

        try {
            in.skip(4 * index);
            int offset = readInt(in);
            int length = readInt(in);
            length -= offset;
            in.skip((long)(4 * (count - index - 2) + offset));
            data = new byte[length];
            in.readFully(data);
            in.close();
        } catch (Exception e) {
            System.out.println("a_byte_array_readfile: " + e);
        }

        return data;
    }

    /**
     * Four bytes, low first, so 04 03 02 01 gives 0x01020304; a read error prints and yields 0.
     */
    public static final int readInt(DataInputStream in) {
        try {
            return in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
        } catch (IOException e) {
            System.out.println("a_readInt : " + e);
            return 0;
        }
    }

    /**
     * One byte per flag, 1 or 0, matching readBoolean.
     */
    public static final void writeBoolean(ByteArrayOutputStream out, boolean value) {
        out.write(value ? 1 : 0);
    }

    /**
     * Any non-zero byte reads as true; past the end of the buffer read() returns -1, which also
     * gives true.
     */
    public static final boolean readBoolean(ByteArrayInputStream in) {
        return in.read() == 0 ? false : true;
    }

    /**
     * Low byte first, matching readIntFromBuffer and readInt: 0x01020304 is written as 04 03 02
     * 01.
     */
    public static final void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value & 255);
        out.write(value >> 8 & 255);
        out.write(value >> 16 & 255);
        out.write(value >> 24 & 255);
    }

    /**
     * Each read is masked to one byte, so past the end of the buffer every -1 becomes 255.
     */
    public static final int readIntFromBuffer(ByteArrayInputStream in) {
        return in.read() & 255 | (in.read() & 255) << 8 | (in.read() & 255) << 16 | (in.read() & 255) << 24;
    }

    /**
     * writeUTF puts a two-byte length before the modified UTF-8 bytes, the form readString's
     * readUTF reads back.
     */
    public static final void writeString(DataOutputStream out, String value) {
        try {
            out.writeUTF(value);
        } catch (IOException e) {
            System.out.println("a_writeString error: " + e);
        }

    }

    /**
     * Returns null on any read error, including running out of bytes before the whole string.
     */
    public static final String readString(DataInputStream in) {
        try {
            return in.readUTF();
        } catch (IOException e) {
            System.out.println("a_readString error: " + e);
            return null;
        }
    }

    /**
     * Record layout, which loadGame must read back in the same order: six flags, then six progress
     * ints, then three entries. Each entry is the ints at [1], [2] and [0] followed by a UTF name.
     * tutorialPending and unlockedCharacters come last. Flags and ints go straight to buffer and names go through
     * dataOut. DataOutputStream writes straight through to the same ByteArrayOutputStream, so the
     * bytes stay in call order.
     */
    public static final void saveGame() {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(buffer);
        writeBoolean(buffer, GameCanvas.musicEnabled);
        writeBoolean(buffer, GameCanvas.aimLineEnabled);
        writeBoolean(buffer, GameCanvas.careerFinished);
        writeBoolean(buffer, optionOne);
        writeBoolean(buffer, optionTwo);
        writeBoolean(buffer, optionThree);

        int i;
        for(i = 0; i < 6; ++i) {
            writeInt(buffer, GameCanvas.progress[i]);
        }

        for(i = 0; i < 3; ++i) {
            writeInt(buffer, GameCanvas.rankingEntries[i][1]);
            writeInt(buffer, GameCanvas.rankingEntries[i][2]);
            writeInt(buffer, GameCanvas.rankingEntries[i][0]);
            writeString(dataOut, GameCanvas.rankingNames[i]);
        }

        writeBoolean(buffer, GameCanvas.tutorialPending);
        writeInt(buffer, GameCanvas.unlockedCharacters);
        byte[] data = buffer.toByteArray();

        try {
            // The old store is deleted so the new save is its only record; the first record added
            // to a fresh store gets id 1, the id loadGame reads.
            RecordStore.deleteRecordStore("3WINPool");
            RecordStore store;
            (store = RecordStore.openRecordStore("3WINPool", true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("t_save iiiii _ex: " + e);
        }

    }

    /**
     * Three extra flags carried in the save record, written and read straight after
     * careerFinished.
     */
    public static boolean optionOne;
    public static boolean optionTwo;
    public static boolean optionThree;

    public static final void loadGame() {
        try {
            RecordStore store;
            // Opening with create set means a first run finds an empty store and takes the
            // defaults branch.
            if ((store = RecordStore.openRecordStore("3WINPool", true)).getNumRecords() != 0) {
                ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));
                // DataInputStream keeps no buffer of its own, so the names it reads stay in step
                // with the raw reads from the same buffer around them.
                DataInputStream dataIn = new DataInputStream(buffer);
                GameCanvas.musicEnabled = readBoolean(buffer);
                GameCanvas.aimLineEnabled = readBoolean(buffer);
                GameCanvas.careerFinished = readBoolean(buffer);
                optionOne = readBoolean(buffer);
                optionTwo = readBoolean(buffer);
                optionThree = readBoolean(buffer);

                int i;
                for(i = 0; i < 6; ++i) {
                    GameCanvas.progress[i] = readIntFromBuffer(buffer);
                }

                for(i = 0; i < 3; ++i) {
                    GameCanvas.rankingEntries[i][1] = readIntFromBuffer(buffer);
                    GameCanvas.rankingEntries[i][2] = readIntFromBuffer(buffer);
                    GameCanvas.rankingEntries[i][0] = readIntFromBuffer(buffer);
                    GameCanvas.rankingNames[i] = readString(dataIn);
                }

                GameCanvas.tutorialPending = readBoolean(buffer);
                GameCanvas.unlockedCharacters = readIntFromBuffer(buffer);
            } else {
                // Defaults: music and aim line on, career cleared by resetCareerProgress, and the
                // ranking seeded from entry 5 of resource 1.
                GameCanvas.musicEnabled = true;
                GameCanvas.aimLineEnabled = true;
                GameCanvas.careerFinished = false;
                GameCanvas.resetCareerProgress();
                byte[] defaults = readResourceBytes(1, 5);
                int pos = 0;

                // Each default entry takes six bytes: a four-byte value read by readIntBE into
                // [1], then one sign-extended byte into [0] and one into [2]; the names are texts
                // 58 to 60.
                for(int i = 0; i < 3; ++i) {
                    GameCanvas.rankingEntries[i][1] = GameCanvas.readIntBE(defaults, pos);
                    pos += 4;
                    GameCanvas.rankingEntries[i][0] = defaults[pos++];
                    GameCanvas.rankingEntries[i][2] = defaults[pos++];
                    GameCanvas.rankingNames[i] = messages[7][58 + i];
                }

                GameCanvas.tutorialPending = true;
                GameCanvas.unlockedCharacters = 7;
            }

            // Both branches close the store, and nothing is written back here, so defaults reach
            // storage only when saveGame runs.
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("u_readrecord error _ex: " + e);
        }

    }

    /**
     * Realizing and then prefetching the MIDI player does the loading work before playback, so a
     * later start waits less; any failure prints and stops the remaining steps.
     */
    public static final void loadTitleMusic() {
        DataInputStream in = null;

        try {
            in = new DataInputStream("".getClass().getResourceAsStream("/res/sound.mid"));
            GameCanvas.titleMusic = Manager.createPlayer(in, "audio/midi");
            GameCanvas.titleMusic.realize();
            GameCanvas.titleMusic.prefetch();
            in.close();
        } catch (Exception e) {
            System.out.println("loadMusicG=========  " + e);
        }

    }

    /**
     * The player is created on first use, and a loop count of -1 repeats the music until it is
     * stopped.
     */
    public static final void playTitleMusic() {
        try {
            if (GameCanvas.titleMusic == null) {
                loadTitleMusic();
            }

            GameCanvas.titleMusic.setLoopCount(-1);
            GameCanvas.titleMusic.start();
            System.out.println("开启了音乐logoG");
            // musicEnabled is the flag menu item 12 shows as a toggle, and the one playBgm checks.
            GameCanvas.musicEnabled = true;
        } catch (MediaException e) {
            System.out.println("playeMusic = " + e);
        }

    }

    /**
     * keepEnabled true also sets musicEnabled; false leaves it as it was. Any exception, including
     * one from a null player, is printed.
     */
    public static final void stopTitleMusic(boolean keepEnabled) {
        try {
            GameCanvas.titleMusic.stop();
            if (keepEnabled) {
                GameCanvas.musicEnabled = true;
            }
        } catch (Exception e) {
            System.out.println("stopMusic = " + e);
        }

    }

    /**
     * Creates the looping background player once; later calls return at the first check.
     */
    public static final void loadBgm() {
        DataInputStream in = null;

        try {
            if (GameCanvas.bgMusic != null) {
                return;
            }
            in = new DataInputStream("".getClass().getResourceAsStream("/res/player.mid"));

            GameCanvas.bgMusic = Manager.createPlayer(in, "audio/midi");
            GameCanvas.bgMusic.setLoopCount(-1);
            GameCanvas.bgMusic.realize();
            GameCanvas.bgMusic.prefetch();
            if (GameCanvas.bgMusic == null) {
                return;
            }

            in.close();
            System.gc();
        } catch (Exception e) {
            System.out.println("load musci source err is " + e);
        }

    }

    public static final void playBgm() {
        try {
            // Background music starts only while musicEnabled is set.
            if (!GameCanvas.musicEnabled) {
                return;
            }
            GameCanvas.bgMusic.start();
        } catch (MediaException e) {
            System.out.println("play music error: " + e);
        }

    }

    /**
     * Stops the background player; a MediaException is printed, while other exceptions are not
     * caught here.
     */
    public static final void stopBgm() {
        try {
            GameCanvas.bgMusic.stop();
        } catch (MediaException e) {
            System.out.println("stop music error: " + e);
        }

    }

    /**
     * Builds a full 256-step wave from a quarter table: 0..63 read cosTable directly, 64..127
     * mirror as 128 - index, and the second half repeats the first half negated. Example: 300
     * masks to 44 and returns cosTable[44]; 200 falls in the last quarter and returns
     * -cosTable[56]. cosTable needs entries 0..64, since index 64 reads cosTable[64].
     */
    public static final int sinLookup(int angle) {
        int index;
        if ((index = angle & 255) < 64) {
            return GameCanvas.cosTable[index];
        } else if (index < 128) {
            return GameCanvas.cosTable[128 - index];
        } else {
            return index < 192 ? -GameCanvas.cosTable[index - 128] : -GameCanvas.cosTable[256 - index];
        }
    }

    /**
     * Zeroes the ghost's motion and spin before the guide is computed.
     */
    public static final void resetCueGhost() {
        GameCanvas.contactCount = 0;
        GameCanvas.cueBall.ghost.firstHop = 0;
        GameCanvas.cueBall.ghost.secondHop = 0;
        GameCanvas.setVectorXY(GameCanvas.cueBall.ghost.spinVector, 0, 0);
        GameCanvas.cueBall.ghost.sideSpin = 0;
        // 1228800 is 75 << 14, 75 units with 14 fraction bits; a zero energy stays zero, the value
        // drawAimGuide leaves at the end of each pass with the aim line on.
        if (GameCanvas.cueBall.ghost.energy != 0) {
            GameCanvas.cueBall.ghost.energy = 1228800;
        }

    }

    /**
     * loadGame runs before the tables load. handCounts (the sinLookup table) and ballColors (ball
     * colours) must be loaded before anything draws with them.
     */
    public static final void loadGameData() {
        try {
            GameCanvas.spriteSheets[1] = GameCanvas.loadImage("hand");
            GameCanvas.portraitImage = GameCanvas.loadImage("select/BG4");
            int i;
            // Clearing sheets 3 to 18 first makes the second loop reload every one of them on each
            // call.
            for(i = 3; i <= 18; ++i) {
                if (GameCanvas.spriteSheets[i] != null) {
                    GameCanvas.spriteSheets[i] = null;
                }
            }

            for(i = 3; i <= 18; ++i) {
                if (GameCanvas.spriteSheets[i] == null) {
                    GameCanvas.spriteSheets[i] = GameCanvas.loadImage("ball/" + i);
                }
            }

            // Saved data loads before the math tables; an exception anywhere prints once and skips
            // every later step.
            loadGame();
            // Resources 3, 4 and 1 fill the cosine table that sinLookup reads, the square-root
            // table and the ball colours.
            GameCanvas.cosTable = GameCanvas.loadIntResource(3);
            GameCanvas.sqrtTable = GameCanvas.loadIntResource(4);
            GameCanvas.loadCpuSkills();
            GameCanvas.ballColors = GameCanvas.loadIntResource(1);
            GameCanvas.cueStick = new Ball(512, null);
            GameCanvas.handActor = new Ball(512, new SpriteAnimation(5, 3, 1));
            GameCanvas.handActor.kind = 66;
            GameCanvas.handActor.sprite.setPosition(36, 93);
            GameCanvas.loadTableObjects(3);
            GameCanvas.loadTableObjects(0);
        } catch (Exception e) {
            System.out.println("p_loadStringAndBallImage() error: " + e);
        }

    }

    /**
     * The loop ends after the first stepBalls call that returns a non-negative result, or when
     * movingCount stays 0. The guide lines and the mini view are then drawn from what it found.
     * Positions use 14 fraction bits, and y is negated for the screen.
     */
    public static final void drawAimGuide(Graphics g) {
        int passes = 0;
        int result = 1000;
        boolean hasSpot = false;
        int spotX = 0;
        int spotY = 0;
        // The ghost's hops, spin and contact count are cleared so nothing carries over from the
        // previous frame's walk.
        resetCueGhost();
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The loop zeroes movingCount before each stepBalls call, so priming it to 1 makes the
        // first pass run and later passes run only while that call leaves it non-zero.
        Ball.movingCount = 1;

        while(Ball.movingCount != 0 && passes < 1) {
            Ball.movingCount = 0;
            // A non-negative result means a contact was found and ends the loop through passes; a
            // negative one resets result to 1000 for the next call.
            if ((result = Ball.stepBalls(Ball.ghosts, result, true)) >= 0) {
                if (Ball.lastContact.type == 1) {
                    Ball target = Ball.struckBall;
                    // A point 10 direction steps ahead of the struck ball, where the line showing
                    // that ball's path begins.
                    int tipX = target.x + target.direction[0] * 10;
                    int tipY = target.y + target.direction[1] * 10;
                    if (GameCanvas.cueBall.ghost.y < Ball.struckBall.y) {
                        // 8192 is half a unit in 14-bit fixed point, nudging the ghost away from
                        // the struck ball on each axis where it lies on the far side.
                        GameCanvas.cueBall.ghost.y -= 8192;
                    }

                    if (GameCanvas.cueBall.ghost.x > Ball.struckBall.x) {
                        GameCanvas.cueBall.ghost.x += 8192;
                    }

                    if (GameCanvas.aimLineEnabled) {
                        g.setColor(16777215);
                        // >> 14 drops the fraction bits and y is negated before the same 22 / 9
                        // and 174 / 71 scaling the cue stick uses.
                        g.drawLine(((tipX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.lineOffsetX, (-tipY >> 14) * 174 / 71 + 5 + 4, target.sprite.posX * 22 / 9 + GameCanvas.lineOffsetX - 1, target.sprite.posY * 174 / 71 + 5);
                    }
                }

                // Contact types 1, 8 and 16 record a spot from the ghost's position; any other
                // type leaves hasSpot false, so the guide is drawn to the ghost itself.
                if (Ball.lastContact.type != 1 && Ball.lastContact.type != 8 && Ball.lastContact.type != 16) {
                    passes = 1;
                } else {
                    // 40960 is 2.5 units. Subtracting it before >> 14 gives the spot's cell, which
                    // is then raised to at least 9 and 8; fx of 20 << 14 gives pulseColor 17.
                    int cellX = GameCanvas.cueBall.ghost.x - 40960 >> 14;
                    int cellY = -GameCanvas.cueBall.ghost.y - 40960 >> 14;
                    spotX = cellX;
                    if (cellX < 9) {
                        spotX = 9;
                    }

                    spotY = cellY;
                    if (cellY < 8) {
                        spotY = 8;
                    }

                    hasSpot = true;
                }

                ++passes;
                continue;
            }

            // No contact yet, so result goes back to 1000 before stepBalls runs again.
            result = 1000;
        }

        if (GameCanvas.aimLineEnabled) {
            // Guide lines use ballColors[0].
            g.setColor(GameCanvas.ballColors[0]);
            if (hasSpot) {
                // The line runs from the middle of the spot marker drawn below to the cue ball's
                // sprite.
                g.drawLine((spotX + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.lineOffsetX + 5, spotY * 174 / 71 + 5 + 4 + 3, GameCanvas.cueBall.sprite.posX * 22 / 9 + GameCanvas.lineOffsetX, GameCanvas.cueBall.sprite.posY * 174 / 71 + 5);
                Ball partner;
                // Energy above 16384, one unit, means the ghost keeps moving after the contact, so
                // its onward path is drawn; for a type 1 contact the struck ball's line was drawn
                // already.
                if ((partner = GameCanvas.cueBall.ghost).energy > 16384 && Ball.lastContact.type != 1) {
                    int tipX = partner.x + partner.direction[0] * 10;
                    int tipY = partner.y + partner.direction[1] * 10;
                    g.drawLine(((tipX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.lineOffsetX, (-tipY >> 14) * 174 / 71 + 5 + 4, (spotX + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.lineOffsetX + 3, spotY * 174 / 71 + 5 + 4 + 2);
                }

                // The marker is a 0x00C040 disc with a white ring.
                g.setColor(49216);
                g.fillArc((spotX + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.lineOffsetX + 1, spotY * 174 / 71 + 5 + 2, 9, 9, 0, 360);
                g.setColor(16777215);
                g.drawArc((spotX + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.lineOffsetX + 1, spotY * 174 / 71 + 5 + 2, 8, 8, 0, 360);
            } else {
                // Without a spot the guide ends at the ghost's own position.
                g.drawLine(((GameCanvas.cueBall.ghost.x >> 14) + GameCanvas.tableOffsetX) * 22 / 9 + GameCanvas.lineOffsetX + 2, (-GameCanvas.cueBall.ghost.y >> 14) * 174 / 71 + 0 + 4, GameCanvas.cueBall.sprite.posX * 22 / 9 + 2 + GameCanvas.lineOffsetX, GameCanvas.cueBall.sprite.posY * 174 / 71 + 5);
            }

            // 局部放大视图
            g.setColor(1423660);
            g.fillRect(miniMapX, miniMapY, miniMapWidth, miniMapHeight);
            int offsetY = 0;
            // aimX and aimY use the same scaling but subtract 71 instead of adding lineOffsetX,
            // placing the focus in the map coordinates the window pans over.
            if (hasSpot) {
                aimX = (spotX + GameCanvas.tableOffsetX) * 22 / 9 - 71 + 5;
                aimY = spotY * 174 / 71 + 5 + 7;
            } else {
                aimX = ((GameCanvas.cueBall.ghost.x >> 14) + GameCanvas.tableOffsetX) * 22 / 9 - 71;
                aimY = (-GameCanvas.cueBall.ghost.y >> 14) * 174 / 71 + 5;
            }

            int offsetX;
            // Keeps the window inside the map. aimY 160 gives savedPhase 124, which puts that point
            // at 284, the window's centre. Near the bottom savedPhase becomes 248 + 72 - 320 = 0, so
            // map row 320 meets the window's bottom edge.
            if (aimX - GameCanvas.tableOffsetX < miniMapWidth / 2) {
                offsetX = miniMapX - GameCanvas.tableOffsetX;
            } else if (mapWidth - aimX < miniMapWidth / 2) {
                offsetX = miniMapX + miniMapWidth - (mapWidth - aimX) - aimX;
            } else {
                // Example: with aimX - tableOffsetX at least 24, aimX 200 leaves 40 map pixels to
                // the right, so offsetX = 7 + 24 - 200 = -169 and x 200 lands on screen column 31,
                // the window's middle.
                offsetX = miniMapX + miniMapWidth / 2 - aimX;
            }

            // Near the top the window starts at map row 0: aimY 10 gives offsetY 248, the window's
            // top row.
            if (aimY < miniMapHeight / 2) {
                offsetY = miniMapY;
            } else if (mapHeight - aimY < miniMapHeight / 2) {
                offsetY = miniMapY + miniMapHeight - (mapHeight - aimY) - aimY;
            } else {
                offsetY = miniMapY + miniMapHeight / 2 - aimY;
            }

            g.translate(offsetX, offsetY);
            // inMiniView is true only for this drawBallsAnimated call, so actors draw into the
            // translated mini view.
            inMiniView = true;
            GameCanvas.drawBallsAnimated();
            inMiniView = false;
            // The clip is the window rectangle expressed in translated coordinates, so the outline
            // and lines below stay inside the window.
            g.setClip(miniMapX - offsetX, miniMapY - offsetY, miniMapWidth, miniMapHeight);
            g.setColor(16777215);
            // Six 15-pixel arcs and a 133-wide rectangle are drawn in map coordinates, and only
            // the part near the focus shows through the window.
            g.drawArc(78, 17, 15, 15, 0, 270);
            g.drawArc(mapWidth - 24, 17, 15, 15, 270, 270);
            g.drawArc(76, mapHeight / 2 - 7, 15, 15, 60, 240);
            g.drawArc(mapWidth - 23, mapHeight / 2 - 7, 15, 15, 240, 240);
            g.drawArc(77, mapHeight - 21 - 12, 15, 15, 90, 270);
            g.drawArc(mapWidth - 26, mapHeight - 21 - 12, 15, 15, 180, 270);
            g.drawRect(87, 26, 133, mapHeight - 52);
            // The struck ball's path is drawn again in map coordinates, and the ghost gets the
            // same half-unit nudges a second time.
            if (Ball.lastContact.type == 1) {
                Ball target;
                int tipX = (target = Ball.struckBall).x + target.direction[0] * 10;
                int tipY = target.y + target.direction[1] * 10;
                if (GameCanvas.cueBall.ghost.y < Ball.struckBall.y) {
                    GameCanvas.cueBall.ghost.y -= 8192;
                }

                if (GameCanvas.cueBall.ghost.x > Ball.struckBall.x) {
                    GameCanvas.cueBall.ghost.x += 8192;
                }

                if (GameCanvas.aimLineEnabled) {
                    // Outside gameMode 1 the line takes the struck ball's own colour; in mode 1,
                    // balls below 8, above 8 and 8 itself use ballColors[1], [3] and [8].
                    if (GameCanvas.gameMode != 1) {
                        g.setColor(GameCanvas.ballColors[target.kind]);
                    } else if (target.kind < 8) {
                        g.setColor(GameCanvas.ballColors[1]);
                    } else if (target.kind > 8) {
                        g.setColor(GameCanvas.ballColors[3]);
                    } else {
                        g.setColor(GameCanvas.ballColors[8]);
                    }

                    g.drawLine(((tipX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 - 71, (-tipY >> 14) * 174 / 71 + 5, target.sprite.posX * 22 / 9 - 71, target.sprite.posY * 174 / 71 + 5);
                }
            }

            g.setColor(16777215);
            if (hasSpot) {
                Ball partner;
                // Unlike the full-size view, the onward path is drawn here whatever the contact
                // type.
                if ((partner = GameCanvas.cueBall.ghost).energy > 16384) {
                    int tipX = partner.x + partner.direction[0] * 10;
                    int tipY = partner.y + partner.direction[1] * 10;
                    g.drawLine(((tipX >> 14) + GameCanvas.tableOffsetX) * 22 / 9 - 71, (-tipY >> 14) * 174 / 71 + 5, (spotX + GameCanvas.tableOffsetX) * 22 / 9 - 71 + 5, spotY * 174 / 71 + 5 + 7);
                }

                g.drawLine((spotX + GameCanvas.tableOffsetX) * 22 / 9 - 71 + 5, spotY * 174 / 71 + 5 + 7, GameCanvas.cueBall.sprite.posX * 22 / 9 - 71, GameCanvas.cueBall.sprite.posY * 174 / 71 + 5);
                g.setColor(49216);
                g.fillArc((spotX + GameCanvas.tableOffsetX) * 22 / 9 - 71, (spotY + 1) * 174 / 71 + 5, 10, 10, 0, 360);
                g.setColor(16777215);
                g.drawArc((spotX + GameCanvas.tableOffsetX) * 22 / 9 - 71, (spotY + 1) * 174 / 71 + 5, 9, 9, 0, 360);
            } else {
                // Without a spot the line runs from the focus point to the cue ball.
                g.drawLine(aimX, aimY, GameCanvas.cueBall.sprite.posX * 22 / 9 - 71, GameCanvas.cueBall.sprite.posY * 174 / 71 + 5);
            }

            // Undo the translate before drawing the side panel, clipped to the area left of tableOffsetX.
            g.translate(-offsetX, -offsetY);
            g.setClip(0, 0, GameCanvas.tableOffsetX, GameCanvas.screenHeight);
            g.drawImage(GameCanvas.panelFrameImage, 0, 0, 0);
            // The side panel shows the first target ball as a size-9 disc at (42, 45).
            if (GameCanvas.targetBallShown) {
                drawBall(g, GameCanvas.sideTargetBalls[0], 42, 45, 9);
            }

            // resetCueGhost refills only a non-zero energy, so this zero holds into the next pass
            // unless other code sets it.
            GameCanvas.cueBall.ghost.energy = 0;
        }

    }

    public static final void drawHitPoint(Graphics g) {
        // scale over 10 enlarges the hit-point offset by a fifth; lift moves the cue image 10 more
        // pixels down.
        byte scale = 12;
        byte lift = 10;
        // bounceVector is scaled by 12 / 10 and then shifted >> 14 to pixels, so (10 << 14, 0)
        // gives savedScreen 12.
        int offsetX = GameCanvas.hitPoint[0] * scale / 10 >> 14;
        int offsetY = GameCanvas.hitPoint[1] * scale / 10 >> 14;
        // Example: hitPoint[0] of -5 << 14 gives -983040 / 10 >> 14 = -6, so the marker is drawn
        // at x 21 inside the 45 by 40 clip at (6, 152).
        g.setClip(6, 152, 45, 40);
        g.drawImage(GameCanvas.hitPointImage, 27 + offsetX, 153 + offsetY + 17, 4 | 16);
        // A wider 56 by 90 clip lets the cue image reach beyond the marker box.
        g.setClip(0, 152, 56, 90);
        // When cueRaised is set, the check image is drawn flipped vertically and anchored at its
        // bottom.
        if (!GameCanvas.cueRaised) {
            // Unraised, the cue hangs by its top middle 12 rows below the marker's top.
            g.drawImage(GameCanvas.spinCueImage, 28 + offsetX + 1, 155 + offsetY + lift + 17, 1 | 16);
        } else {
            drawImageFlipped(g, GameCanvas.spinCueImage, 28 + offsetX + 2, 155 + offsetY + lift, 1 | 32, 16384);
        }

    }

    public static final void drawBallNumbers(Graphics g) {
        Ball ball = GameCanvas.cueBall.next;

        // Walks the list after cueBall and stops at the first ball numbered above 15, so any
        // balls after it are not labelled. Pocketed balls are skipped.
        while(ball != null && ball.kind <= 15) {
            if (!ball.detached) {
                g.setColor(16777215);
                // Each label is clipped to a 10 by 10 box at the sprite's position, raised 2 rows,
                // and shows ball.kind in decimal.
                g.setClip(ball.sprite.posX, ball.sprite.posY - 2, 10, 10);
                g.drawString(Integer.toString(ball.kind), ball.sprite.posX, ball.sprite.posY - 2, 0);
            }

            ball = ball.next;
        }

    }

    /**
     * Draws a blinking ring round tableBalls[index]. The fade step above still advances pulseTarget's
     * two-colour cycle.
     */
    public static final void drawTargetRing(Graphics g, int index) {
        if (GameCanvas.pulseTarget != GameCanvas.pulseColor) {
            int[] target = new int[]{(GameCanvas.pulseTarget & 16711680) >> 16, (GameCanvas.pulseTarget & '\uff00') >> 8, GameCanvas.pulseTarget & 255};
            int[] current = new int[]{(GameCanvas.pulseColor & 16711680) >> 16, (GameCanvas.pulseColor & '\uff00') >> 8, GameCanvas.pulseColor & 255};

            for(int i = 0; i < 3; ++i) {
                if (current[i] < target[i]) {
                    current[i] += (target[i] - current[i] >> 1) + 1;
                } else if (current[i] > target[i]) {
                    current[i] -= (current[i] - target[i] >> 1) + 1;
                }
            }

            GameCanvas.pulseColor = current[0] << 16 | current[1] << 8 | current[2];
        } else {
            GameCanvas.pulseTarget = GameCanvas.pulseTarget != GameCanvas.pulseColorA ? GameCanvas.pulseColorA : GameCanvas.pulseColorB;
        }

        // The fade result is then overwritten by a blink: blinkPhase runs 0..8, phases 4 to 7,
        // with bit 2 set, show 0xE7F2DA and phases 0..3 and 8 show 0x81916D, a nine-call cycle.
        GameCanvas.pulseColor = (GameCanvas.blinkPhase & 4) != 0 ? 15200986 : 8491373;
        GameCanvas.blinkPhase = GameCanvas.blinkPhase != 8 ? ++GameCanvas.blinkPhase : 0;
        g.setColor(GameCanvas.pulseColor);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // An 8-pixel ring placed 2 table units up and left of the ball's sprite position, scaled
        // like the other overlays.
        g.drawArc((GameCanvas.tableBalls[index].sprite.posX - 2) * 22 / 9 + GameCanvas.lineOffsetX, (GameCanvas.tableBalls[index].sprite.posY - 2) * 174 / 71 + 5 + 1, 8, 8, 0, 360);
    }

    // 消息提示
    public static final void drawBetResult(Graphics g) {
        // A non-zero winnerSide shows text 83 and zero shows 82, followed by '$' and betAmount.
        String text = messages[7][GameCanvas.winnerSide != 0 ? 83 : 82];
        // A 20-pixel panel at y 90 with the text centred on x 120.
        drawPanel(g, 0, 90, GameCanvas.screenWidth, 20, 0);
        g.setColor(16777215);
        g.drawString(text + messages[7][0] + GameCanvas.betAmount, 120, 90, 1 | 16);
    }

    // 画主菜单
    public static final void drawMainMenu(Graphics g) {
        String[] items = new String[]{"开始游戏", "更多游戏", "继续游戏", "积分排行", "游戏帮助", "游戏关于", "退出游戏"};
        int[][] sway = new int[][]{{0, 0, 2, 2, 4, 4, 2, 2}, {0, 0, -2, -2, -4, -4, -2, -2}};
        // menuSwayFrame serves here as the sway frame, cycling 0..7. The two sway rows are negatives
        // of each other, so the two copies move in opposite directions.
        GameCanvas.menuSwayFrame = GameCanvas.menuSwayFrame >= sway[0].length - 1 ? 0 : ++GameCanvas.menuSwayFrame;
        g.setFont(GameCanvas.defaultFont);
        g.drawImage(GameCanvas.logoImages[0], 0, 0, 4 | 16);
        // The right copy is drawn plainly 40 pixels right of centre and the left copy mirrored so
        // its right edge sits 40 pixels left of centre. At sway frame 4 they shift by -4 and +4,
        // toward each other.
        g.drawImage(GameCanvas.logoImages[13], (GameCanvas.screenWidth >> 1) + 40 + sway[1][GameCanvas.menuSwayFrame], GameCanvas.screenHeight - 23, 4 | 16);
        g.drawRegion(GameCanvas.logoImages[13], 0, 0, GameCanvas.logoImages[13].getWidth(), GameCanvas.logoImages[13].getHeight(), 2, (GameCanvas.screenWidth >> 1) - 40 - GameCanvas.logoImages[13].getWidth() + sway[0][GameCanvas.menuSwayFrame], GameCanvas.screenHeight - 23, 4 | 16);
        // The label stays hidden for two frames: labelHiddenTicks climbs from 0 to 2, and the third
        // frame clears blinking.
        if (menuLabelHidden) {
            if (labelHiddenTicks <= 1) {
                ++labelHiddenTicks;
            } else {
                menuLabelHidden = false;
                labelHiddenTicks = 0;
            }
        }

        if (!menuLabelHidden) {
            // menuLabelsImage holds seven frames stacked vertically, and menuCursor picks the row.
            g.drawRegion(GameCanvas.menuLabelsImage, 0, GameCanvas.menuLabelsImage.getHeight() / 7 * GameCanvas.menuCursor, GameCanvas.menuLabelsImage.getWidth(), GameCanvas.menuLabelsImage.getHeight() / 7, 0, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight - 26, 1 | 16);
        } else {
            // The hidden label is covered by redrawing the 60 by 12 patch of the logo background
            // at (89, 293) in place.
            g.drawRegion(GameCanvas.logoImages[0], 89, 293, 60, 12, 0, 89, 293, 4 | 16);
        }
    }

    public static final void drawNewCareerWarning(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        // A 40-pixel panel at y 86 holds the two lines, 19 pixels apart from y 87.
        drawPanel(g, 0, 86, GameCanvas.screenWidth, 40, 0);
        g.setColor(16777215);
        String[] lines = splitLines("请注意，重新开始后所有|金币会还原成默认值！");

        for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], GameCanvas.screenWidth >> 1, i * 19 + 87, 1 | 16);
        }

        // Both soft-key frames, 0 at left and 1 at right.
        drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
        drawSpriteFrame(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.softKeyImage, 4 | 16);
    }

    public static final void drawRuleSelect(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        g.drawImage(GameCanvas.titleBarImage, 120, 0, 1 | 16);
        drawSpriteFrame(g, 97, 5, 56, 13, 1, GameCanvas.menuPartImages[1], 4 | 16);

        // Four mode rows 35 pixels apart from y 107, each a bar from menuPartImages[5] with frame
        // i of menuPartImages[3] as its label.
        for(int i = 0; i < 4; ++i) {
            g.setClip(60, i * 35 + 45 + 62, 240, 25);
            g.drawImage(GameCanvas.menuPartImages[5], 120, i * 35 + 45 + 62, 1 | 16);
            drawSpriteFrame(g, 95, i * 35 + 50 + 62, 62, 14, i, GameCanvas.menuPartImages[3], 4 | 16);
        }

        // blinkPhase runs 0..4 here; at phases 2 and 3, where bit 1 is set, the cursor and box are
        // red and the cursor sits 8 pixels further right, otherwise yellow, so it bobs sideways.
        g.setClip(22, GameCanvas.menuCursor * 35 + 44 + 62, 240, 28);
        if ((GameCanvas.blinkPhase & 2) != 0) {
            g.setColor(16711680);
            g.drawImage(GameCanvas.menuPartImages[0], 50, GameCanvas.menuCursor * 35 + 49 + 62, 4 | 16);
        } else {
            g.setColor(16776960);
            g.drawImage(GameCanvas.menuPartImages[0], 42, GameCanvas.menuCursor * 35 + 49 + 62, 4 | 16);
        }

        g.drawRect(57, GameCanvas.menuCursor * 35 + 44 + 62, 121, 26);
        GameCanvas.blinkPhase = GameCanvas.blinkPhase != 4 ? ++GameCanvas.blinkPhase : 0;
        drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
        drawSpriteFrame(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.softKeyImage, 4 | 16);
    }

    public static final void drawHelpPage(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        // The panel is 20 pixels per line of the current page and centred vertically, while lines
        // are drawn 19 apart.
        int height = 20 * GameCanvas.countLines(GameCanvas.textPages[GameCanvas.textPage]);
        int top = (GameCanvas.screenHeight - height) / 2;
        drawPanel(g, 0, top, GameCanvas.screenWidth, height, 0);
        g.setColor(16777215);
        g.setFont(GameCanvas.defaultFont);
        String[] lines = splitLines(GameCanvas.textPages[GameCanvas.textPage]);

        for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 8, i * 19 + top + 3, 4 | 16);
        }

        // Triangles appear only when there is a page before or after this one.
        if (GameCanvas.textPage > 0) {
            drawImageAt(g, 120, top - 2, GameCanvas.triangleImage);
        }

        if (GameCanvas.textPage < GameCanvas.textPages.length - 1) {
            drawFlippedCentered(g, 120, top + height + 1, GameCanvas.triangleImage);
        }

        drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
    }

    // 帮助菜单：控制、规则、奖励说明
    public static final void drawHelpMenu(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        g.setColor(16777215);
        // A box from y 58 to 146 holds the title at 61 and three rows from 85; the highlight
        // follows menuCursor at 20 pixels per step.
        g.drawRect(0, 58, GameCanvas.screenWidth, 88);
        g.setColor(0);
        g.fillRect(0, 59, GameCanvas.screenWidth, 87);
        g.setColor(16777215);
        g.drawString(messages[7][8], 120, 61, 1 | 16);
        int offset;
        g.setColor(4473958);
        offset = GameCanvas.menuCursor * 20;
        g.fillRect(0, offset + 85, GameCanvas.screenWidth, 20);
        g.setColor(10066380);
        g.drawLine(0, offset + 84, GameCanvas.screenWidth, offset + 84);
        g.drawLine(0, offset + 85 + 20 - 1, GameCanvas.screenWidth, offset + 85 + 20 - 1);
        g.setColor(16777215);

        // Texts 38 to 40 are the three entries.
        for(int i = 0; i < 3; ++i) {
            g.drawString(messages[7][38 + i], 120, i * 20 + 85, 1 | 16);
        }

        drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
        drawSpriteFrame(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.softKeyImage, 4 | 16);
    }

    public static final void drawVersusScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        g.drawImage(GameCanvas.vsImages[1], 0, 100, 4 | 16);
        // The left portrait, frame portraitFrames[0], is drawn normally and the right one
        // mirrored; each gets vsImages[2] over it inside a 40 by 52 clip.
        drawSpriteFrame(g, 25, 138, 38, 47, GameCanvas.portraitFrames[0], GameCanvas.portraitImage, 4 | 16);
        g.setClip(24, 135, 40, 52);
        g.drawImage(GameCanvas.vsImages[2], 24, 135, 4 | 16);
        drawFrameMirrored(g, 177, 138, 38, 47, GameCanvas.portraitFrames[1], GameCanvas.portraitImage, 4 | 16);
        g.setClip(176, 135, 40, 52);
        g.drawImage(GameCanvas.vsImages[2], 176, 135, 4 | 16);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(16777215);
        drawShadowText(g, GameCanvas.playerNames[0], 27, 117, 4 | 16);
        // Text 96 labels the left side.
        drawShadowText(g, messages[7][96], 23, 186, 4 | 16);
        drawShadowText(g, GameCanvas.playerNames[1], 177, 117, 4 | 16);
        // A sideControllers[1] of -1 picks text 97 for the right side; any other value picks text 99.
        if (GameCanvas.sideControllers[1] == -1) {
            drawShadowText(g, messages[7][97], 175, 189, 4 | 16);
        } else {
            drawShadowText(g, messages[7][99], 177, 186, 4 | 16);
        }

        // Drop animation: while slideSpeed < 72, scrollSpeed grows by 4 and slideSpeed grows by the new
        // speed. From 0 and 0 this gives 4, 12, 24, 40, 60, 84, then 72 from the next frame on.
        // The value that crosses 72 is shown once before the clamp.
        int dropY = GameCanvas.vsLogoY < 72 ? (GameCanvas.vsLogoY += GameCanvas.slideSpeed += 4) : 72;
        // The logo hangs from y dropY + 58, so it settles at 130.
        g.drawImage(GameCanvas.vsImages[0], 120, dropY + 58, 1 | 16);
        drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
    }

    public static final void drawRankingScreen(Graphics g) {
        g.setColor(16777215);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        g.drawImage(GameCanvas.titleBarImage, 120, 0, 1 | 16);
        // The title image is clipped to the top 18 rows.
        g.setClip(0, 0, GameCanvas.screenWidth, 18);
        g.drawImage(GameCanvas.menuPartImages[1], GameCanvas.screenWidth >> 1, 5, 1 | 16);
        // Three column headers, frames 0 to 2 of menuPartImages[2], at x 20, 102 and 190.
        drawSpriteFrame(g, 20, 48, 27, 13, 0, GameCanvas.menuPartImages[2], 4 | 16);
        drawSpriteFrame(g, 102, 48, 27, 13, 1, GameCanvas.menuPartImages[2], 4 | 16);
        drawSpriteFrame(g, 190, 48, 27, 13, 2, GameCanvas.menuPartImages[2], 4 | 16);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // One row per entry, 30 pixels apart: text 55 + i, rankingNames[i], then '$' with
        // rankingEntries[i][1].
        for(int i = 0; i < 3; ++i) {
            drawShadowText(g, messages[7][55 + i], 28, i * 30 + 76, 4 | 16);
            drawShadowText(g, GameCanvas.rankingNames[i], 92, i * 30 + 76, 4 | 16);
            drawShadowText(g, messages[7][0] + GameCanvas.rankingEntries[i][1], 169, i * 30 + 76, 4 | 16);
        }

        drawSpriteFrame(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.softKeyImage, 4 | 16);
    }

    /**
     * Black at (x, y), then white one pixel right and down; the Graphics colour is left white.
     */
    public static final void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x, y, anchor);
        g.setColor(16777215);
        g.drawString(text, x + 1, y + 1, anchor);
    }

    public static final void drawAboutScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        String[] lines = new String[]{"内容提供:示例公司", "游戏名称:", "桌球达人-恶灵妖妖", "客服联系人:张三", "客服电话：", "000-00000000", "邮箱：", "support@mail.example"};
        g.setColor(0);
        // The heading is drawn in black one pixel right and down, then in 0xF8C926 over it; the
        // lines below are 25 pixels apart from y 50.
        g.drawString("游戏关于", (GameCanvas.screenWidth >> 1) + 1, 16, 1 | 16);
        g.setColor(16304422);
        g.drawString("游戏关于", GameCanvas.screenWidth >> 1, 15, 1 | 16);
        g.setColor(16777215);

        for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], GameCanvas.screenWidth >> 1, 50 + i * 25, 1 | 16);
        }

        drawSpriteFrame(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.softKeyImage, 4 | 16);
    }

    public static final void drawMessagePage(Graphics g) {
        // The panel size comes from the page as stored, before formatMessage replaces its markers.
        int lineCount = GameCanvas.countLines(GameCanvas.speechPages[GameCanvas.speechPage]);
        // Actors keep updating behind the text, except when gameState is 4 or 5 and lagDone is
        // false.
        if (GameCanvas.lagDone || GameCanvas.menuContext != 4 && GameCanvas.menuContext != 5) {
            GameCanvas.drawBallsAnimated();
        }

        // speechOverSpin adds the hit-point panel behind the text.
        if (GameCanvas.speechOverSpin) {
            drawHitPoint(g);
        }

        String text = GameCanvas.speechPages[GameCanvas.speechPage];
        // currentSide 0 passes playerNames[0] first; otherwise the two names swap places.
        if (GameCanvas.currentSide == 0) {
            text = GameCanvas.formatMessage(text, GameCanvas.playerNames[0], GameCanvas.playerNames[1]);
        } else {
            text = GameCanvas.formatMessage(text, GameCanvas.playerNames[1], GameCanvas.playerNames[0]);
        }

        if (GameCanvas.speechSpeaker == 0) {
            int height = 20 * lineCount;
            int top = (GameCanvas.screenHeight - height) / 2;
            drawPanel(g, 0, top, GameCanvas.screenWidth, height, 0);
            g.setColor(16777215);
            g.setFont(GameCanvas.defaultFont);
            String[] lines = splitLines(text);

            for(int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], GameCanvas.screenWidth >> 1, i * 18 + top + 1, 1 | 16);
            }

            if (GameCanvas.speechPage > 0) {
                drawImageAt(g, 120, top - 2, GameCanvas.triangleImage);
            }

            if (GameCanvas.speechPage < GameCanvas.speechPages.length - 1) {
                drawFlippedCentered(g, 120, top + height + 1, GameCanvas.triangleImage);
            }
        } else {
            int height = 20 * lineCount;
            int top = (GameCanvas.screenHeight - height) / 2;
            drawPanel(g, 0, top, GameCanvas.screenWidth, height, 0);
            g.setColor(16777215);
            g.setFont(GameCanvas.defaultFont);
            String[] lines = splitLines(text);

            for(int i = 0; i < lines.length; ++i) {
                g.drawString(lines[i], GameCanvas.screenWidth >> 1, i * 18 + top + 1, 1 | 16);
            }

            if (GameCanvas.speechPage > 0) {
                drawImageAt(g, 120, top - 2, GameCanvas.triangleImage);
            }

            if (GameCanvas.speechPage < GameCanvas.speechPages.length - 1) {
                drawFlippedCentered(g, 120, top + height + 1, GameCanvas.triangleImage);
            }
        }

    }

    public static final void drawChampionScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Text 91 splits at '|'; the panel is 20 pixels per line at y 90 and the lines are 19
        // apart from 96.
        String[] text = splitLines(messages[7][91]);
        drawPanel(g, 0, 90, GameCanvas.screenWidth, text.length * 20, 0);
        g.setColor(16777215);

        for(int i = 0; i < text.length; ++i) {
            g.drawString(text[i], GameCanvas.screenWidth >> 1, i * 19 + 96, 1 | 16);
        }

        drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
    }

    public static final void drawContinueScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        // A 22-pixel panel at y 86 with the single line at y 90.
        drawPanel(g, 0, 86, GameCanvas.screenWidth, 22, 0);
        g.setColor(16777215);
        String[] lines = splitLines("继续游戏");

        for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], GameCanvas.screenWidth >> 1, i * 19 + 90, 1 | 16);
        }

        drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
    }

    public static final void drawWinScreen(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        for(int col = 0; col < 3; ++col) {
            for(int row = 0; row < 6; ++row) {
                g.drawImage(GameCanvas.bgTileImage, col * 96, row * 64, 4 | 16);
            }
        }

        g.setColor(16777215);
        // The name is text 101 + progress[1], the score progress[3] and the mode
        // modeNames[progress[2]]; lines are 18 pixels apart from y 66.
        String[] lines = splitLines("恭喜您已经通关！|请开始新游戏！|姓名： " + messages[7][GameCanvas.progress[1] + 101] + "|得分： " + GameCanvas.progress[3] + "|模式： " + modeNames[GameCanvas.progress[2]]);

        for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 40, i * 18 + 66, 4 | 16);
        }

        drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
    }

    // 绘制数值串
    public static final void drawNumberString(Graphics g, String number, int right, int y) {
        // digitsImage is reloaded from "S10" on every call.
        GameCanvas.digitsImage = GameCanvas.loadImage("S10");
        byte[] digits = new byte[number.length()];

        for(int i = 0; i < digits.length; ++i) {
            // Each character must be a decimal digit; Integer.parseInt throws on anything else,
            // such as a minus sign.
            digits[i] = (byte)Integer.parseInt(number.substring(i, i + 1));
        }

        // Digits are 3 by 5 cells at x 3 * digit in the strip, drawn from the right with a 4-pixel
        // pitch: "120" at right -30 puts 0 at -30, 2 at -34 and 1 at -38.
        for(int i = digits.length - 1; i >= 0; --i) {
            drawImageClipped(g, digits[i] * 3, 0, 3, 5, right - (digits.length - 1 - i) * 4, y, GameCanvas.digitsImage);
        }

    }

    /**
     * The same copy as drawSpriteAt, leaving the clip on the target rectangle.
     */
    public static final void drawImageClipped(Graphics g, int srcX, int srcY, int width, int height, int x, int y, Image image) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 4 | 16);
    }

    /**
     * Calls the main-menu label has stayed hidden, counted by drawMainMenu.
     */
    public static int labelHiddenTicks = 0;
    public static boolean menuLabelHidden = false;
    /**
     * Index into figureFrames, so each of the three figure frames shows for three calls.
     */
    public static byte figureStep = 0;
    public static byte[] figureFrames = new byte[]{0, 0, 0, 1, 1, 1, 2, 2, 2};
    public static boolean figureShown = true;

    public static final void drawTableScene(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The figure steps through figureFrames at (0, 209), one step per call, wrapping after the
        // ninth.
        if (figureShown) {
            drawSpriteFrame(g, 0, 209, 55, 38, figureFrames[figureStep], GameCanvas.figureImage, 4 | 16);
            ++figureStep;
            if (figureStep > figureFrames.length - 1) {
                figureStep = 0;
            }
        }

        // Side-panel coordinates are negative because they are drawn left of the table after
        // shifting by tableOffsetX.
        g.translate(GameCanvas.tableOffsetX, 0);
        // playerPanelShown selects the first panel (portrait, name, score); otherwise the second panel is
        // drawn.
        if (GameCanvas.playerPanelShown) {
            drawSpriteFrame(g, -53, 7, 38, 47, GameCanvas.portraitFrames[0], GameCanvas.portraitImage, 4 | 16);
            g.setClip(-56, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.drawString(GameCanvas.playerNames[0], -46, 64, 4 | 16);
            g.drawString(messages[7][0], -47, 95, 4 | 16);
            g.drawImage(GameCanvas.panelFrameImage, -56, 0, 0);
            // Money is drawn with the small digit strip, right-aligned at x -30.
            drawNumberString(g, "" + GameCanvas.progress[3], -30, 102);
            g.setClip(-56, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.targetBallShown) {
                drawBall(g, GameCanvas.sideTargetBalls[0], -14, 45, 9);
            }
        } else {
            drawSpriteFrame(g, -53, 7, 38, 47, GameCanvas.portraitFrames[1], GameCanvas.portraitImage, 4 | 16);
            g.setClip(-56, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16777215);
            g.drawString(GameCanvas.playerNames[1], -47, 64, 4 | 16);
            g.drawImage(GameCanvas.panelFrameImage, -56, 0, 0);
            g.setClip(-56, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (GameCanvas.targetBallShown) {
                drawBall(g, GameCanvas.sideTargetBalls[1], -14, 45, 9);
            }
        }

        g.translate(-GameCanvas.tableOffsetX, 0);
        // The table is drawn last, with its own shift, over the black background.
        drawTable(g);
    }

    /**
     * Above zero while the character row rolls; drawCharSelect counts it up to 7 and then resets
     * it to 0.
     */
    public static int rollCounter = 0;
    /**
     * Direction of the current roll: true shifts the row left.
     */
    public static boolean rollLeft = false;

    /**
     * Betting screen, active once progress[3] reaches minBet. Keys -4 and -3 raise and lower
     * betAmount, held between minBet and maxBet. The cap at progress[3] comes last, so
     * the bet never exceeds the money held. Confirming returns before anything is drawn.
     */
    public static final void updateBetScreen(Graphics g) {
        boolean canBet;
        if (canBet = GameCanvas.progress[3] >= GameCanvas.minBet) {
            if (GameCanvas.keyBuffer[1] == -4) {
                GameCanvas.changeBet(1);
                if (GameCanvas.betAmount > GameCanvas.maxBet) {
                    GameCanvas.betAmount = GameCanvas.maxBet;
                }
            } else if (GameCanvas.keyBuffer[1] == -3) {
                GameCanvas.changeBet(-1);
                if (GameCanvas.betAmount < GameCanvas.minBet) {
                    GameCanvas.betAmount = GameCanvas.minBet;
                }
            }

            if (GameCanvas.betAmount > GameCanvas.progress[3]) {
                GameCanvas.betAmount = GameCanvas.progress[3];
            }
        }

        if (canBet) {
            // Keys -6, 53, the code of the 5 key, and -5 confirm: speech 53 + 3 *
            // sideCharacters[1] is queued and the screen hands over with exitScreen 1 and
            // nextPhase 2.
            if (GameCanvas.keyBuffer[0] == -6 || GameCanvas.keyBuffer[0] == 53 || GameCanvas.keyBuffer[0] == -5) {
                GameCanvas.queueSpeech(53 + 3 * GameCanvas.sideCharacters[1], 1);
                GameCanvas.exitScreen = 1;
                GameCanvas.nextPhase = 2;
                return;
            }
        } else if (GameCanvas.keyBuffer[0] == -7) {
            // Without enough money only key -7 acts, moving to screen 28.
            GameCanvas.goToScreen(28);
            return;
        }

        drawTableScene(g);
        // blinkPhase cycles 0..4; at phases 2 and 3 the arrows show red, otherwise yellow.
        GameCanvas.blinkPhase = GameCanvas.blinkPhase != 4 ? ++GameCanvas.blinkPhase : 0;
        drawPanel(g, 0, 40, GameCanvas.screenWidth, 120, 0);
        g.setFont(GameCanvas.defaultFont);
        g.setColor(16777215);
        if (canBet) {
            g.drawString(messages[7][76], 120, 44, 0 | 16 | 1);
            g.drawString(messages[7][0] + GameCanvas.betAmount, 120, 64, 0 | 16 | 1);
            if ((GameCanvas.blinkPhase & 2) != 0) {
                g.setColor(16711680);
            } else {
                g.setColor(16776960);
            }

            g.drawString("<-               ->", 120, 64, 0 | 16 | 1);
        } else {
            // Text 80 replaces the bet lines when money is below minBet.
            g.drawString(messages[7][80], 120, 44, 0 | 16 | 1);
        }

        g.setColor(16777215);
        // minBet is shown as the minimum bet and maxBet as the maximum.
        g.drawString(messages[7][77] + messages[7][0] + GameCanvas.minBet, 120, 94, 0 | 16 | 1);
        g.drawString(messages[7][78] + messages[7][0] + GameCanvas.maxBet, 120, 114, 0 | 16 | 1);
        g.drawString(messages[7][79] + messages[7][0] + GameCanvas.progress[3], 120, 134, 0 | 16 | 1);
        // Soft-key frame 0 shows at left when a bet can be placed, frame 1 at right otherwise.
        if (canBet) {
            drawSpriteFrame(g, 3, GameCanvas.screenHeight - 15, 25, 13, 0, GameCanvas.softKeyImage, 4 | 16);
        } else {
            drawSpriteFrame(g, GameCanvas.screenWidth - 28, GameCanvas.screenHeight - 15, 25, 13, 1, GameCanvas.softKeyImage, 4 | 16);
        }

    }

}
