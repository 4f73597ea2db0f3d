package game2;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

class G2PlayProbeTest {
    static void pr(String s) { Sprite p = G2.p(); System.out.println("PROBE " + s + " -> " + p.tileX + "," + p.tileY + " pos=" + p.posX + "," + p.posY + " anim=" + p.currentAnim + " last=" + p.lastAnim + " f=" + p.facing + " hp=" + p.health + " st=" + GameCanvas.state + " lock=" + MicroEmu.get(G2.g(), "inputLocked") + " msg=" + G2.msg() + " paused=" + MicroEmu.get(G2.g(), "paused") + " menu=" + ((Sprite) MicroEmu.get(G2.g(), "itemMenu")).active + " held=" + G2.g().keysHeld + " lat=" + G2.g().keysLatched + " combat=" + MicroEmu.get(G2.g(), "inCombat")); }
    @Test
    void probe() throws Exception {
        try {
            G2.play();
            pr("start");
            for (int i = 0; i < 5; i++) { int f0 = GameScreen.frameCount; MicroEmu.pause(1000); System.out.println("PROBE ticks/s " + (GameScreen.frameCount - f0)); }
            G2.keys(G2.RIGHT); pr("right");
            G2.keys(G2.RIGHT, G2.RIGHT, G2.RIGHT, G2.RIGHT); pr("right x4 (pickups)");
            System.out.println("PROBE bow=" + GameScreen.bowLevel + " str=" + GameScreen.strengthLevel + " axe=" + GameScreen.axeLevel);
            if (G2.msg()) { G2.press(G2.FIRE); MicroEmu.pause(200); }
            G2.place(8, 9, 1); pr("at wall");
            G2.press(G2.UP); MicroEmu.pause(800); pr("up (grab)");
            G2.press(G2.UP); MicroEmu.pause(1500); pr("up (climb)");
            G2.keys(G2.RIGHT); pr("right on wall");
            G2.press(G2.RIGHT); MicroEmu.pause(1500); pr("right (step down)");
            G2.place(14, 9, 1); G2.press(G2.UP); MicroEmu.pause(1500); pr("jump gap 3");
            G2.place(21, 9, 1); G2.press(G2.UP); MicroEmu.pause(800); pr("ladder start");
            for (int i = 0; i < 6; i++) { G2.press(G2.UP); MicroEmu.pause(600); pr("up"); }
            G2.press(G2.UP); MicroEmu.pause(800); pr("up");
            G2.place(26, 3, 1); G2.press(G2.UP); MicroEmu.pause(2000); pr("drop from platform");
            G2.place(31, 9, 1); G2.press(G2.UP); MicroEmu.pause(1500); pr("jump gap 4");
            javax.imageio.ImageIO.write(G2.emu.screen(), "png", new java.io.File("target/probe-g2play.png"));
        } finally {
            G2.close();
        }
    }
}
