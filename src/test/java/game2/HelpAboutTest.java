/*
 * Starts game2 in English with sound off, opens Help, checks its three page commands, the first
 * line of two pages and the icon row of the third, then checks About's first and last lines. Each
 * page is left with the right soft key, and G2Menu waits after every key until the menu is active
 * and still, so each assertion reads a settled menu.
 */
package game2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import testkit.MicroEmu;

/** The three help pages and About with the version from the JAD. */
class HelpAboutTest {

    /**
     * Reads item i of a page as a String; an item whose content is not text fails the cast.
     */
    static String text(MenuView page, int i) {
        return (String) ((MenuItem) page.items.elementAt(i)).content;
    }

    @Test
    void helpPagesAndAboutShowTheirTexts() {
        try (MicroEmu emu = new MicroEmu()) {
            GameCanvas canvas = G2Menu.toMainMenu(emu, 0, false);
            G2Menu.choose(emu, 13);
            MenuView help = G2Menu.menu(emu, canvas.helpMenu);
            assertArrayEquals(new int[] {29, 30, 31}, G2Menu.commands(help));

            G2Menu.choose(emu, 29);
            assertEquals("Reach the end of each level.", text(GameCanvas.activeMenu, 0));
            G2Menu.key(emu, -7);
            G2Menu.choose(emu, 30);
            assertEquals("2/4/6/8 or arrows: move", text(GameCanvas.activeMenu, 0));
            G2Menu.key(emu, -7);
            G2Menu.choose(emu, 31);
            MenuItem row = (MenuItem) GameCanvas.activeMenu.items.elementAt(5);
            assertEquals(5, row.type, "an achievement line with its icon");
            MenuItem icon = ((MenuItem[]) row.content)[0];
            // A fresh type 4 item pairing a text with the same icon content must have the row
            // icon's height.
            assertEquals(icon.getHeight(), new MenuItem(4, -1, new Object[] {"text", icon.content}).getHeight(), "a text and icon pair");
            G2Menu.key(emu, -7);
            G2Menu.menu(emu, help);
            G2Menu.key(emu, -7);
            G2Menu.menu(emu, canvas.mainMenu);

            G2Menu.choose(emu, 14);
            MenuView about = GameCanvas.activeMenu;
            assertEquals("An action game.", text(about, 0));
            assertEquals("Version: 1.0.0", text(about, about.items.size() - 1));
            G2Menu.key(emu, -7);
            G2Menu.menu(emu, canvas.mainMenu);
        }
    }
}
