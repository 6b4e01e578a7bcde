/** Drives the front-end menus through the harness: start to the main menu, and pick a menu item. */
final class FrontEnd {
    private FrontEnd() {
    }

    /** Starts the game with an empty record store and goes through the sound prompt and title to the main menu. */
    static void toMainMenu() throws Exception {
        startLoaded();
        promptToMainMenu();
    }

    /** Starts the game with an empty record store and waits until start-up loading is done (the sound prompt). */
    static void startLoaded() throws Exception {
        GameHarness.start("memory");
        GameHarness.waitFor(() -> ((Integer) GameHarness.get("frameCounter")) == -2, 10000, "start-up loading");
    }

    /** Answers the sound prompt and passes the title screen to the main menu. */
    static void promptToMainMenu() throws Exception {
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("introMenu"), 5000, "title");
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> GameHarness.get("currentMenu") == GameHarness.get("mainMenu"), 5000, "main menu");
    }

    /** Marks the first count levels cleared, as a saved record does, and returns the cleared flags. */
    static byte[] clearLevels(int count) throws Exception {
        byte[] cleared = (byte[]) GameHarness.get("levelCompleted");
        for (int level = 0; level < count; level++) {
            cleared[level] = 1;
        }
        return cleared;
    }

    /** Moves the cursor, the shorter way round, to the item with that text id and confirms it, waiting out the confirm blink. */
    static void pick(int id) throws Exception {
        int[] menu = (int[]) GameHarness.get("currentMenu");
        int items = menu.length - 3;
        int target = 1;
        while (target <= items && (menu[target] & 0xffff) != id) {
            target++;
        }
        if (target > items) {
            throw new AssertionError("no item " + id + " in the menu");
        }
        int down = (target - integer("itemCursor") + items) % items;
        int key = down <= items / 2 ? GameHarness.DOWN : GameHarness.UP;
        for (int i = 0; i < items && integer("itemCursor") != target; i++) {
            GameHarness.keys(key);
        }
        GameHarness.keys(GameHarness.FIRE);
        GameHarness.waitFor(() -> integer("selectDelay") == 0, 5000, "item " + id + " to run");
        GameHarness.frames(2);
    }

    static int integer(String field) throws Exception {
        return ((Integer) GameHarness.get(field)).intValue();
    }
}
