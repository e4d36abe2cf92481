/**
 * Runs the screen's level loading on a thread of its own.
 */
class LevelLoader extends Thread {
    private final GameScreen screen;
    
    LevelLoader(GameScreen screen) {
        this.screen=screen;
    }
    public void run() {
       screen.loadLevel();
    }
}
