public final class MovingBody {

    public int[] position = new int[]{0, 0};
    // Throw speed in km/h, taken from the constructor's power argument
    public int throwPower;
    public int speed;
    public int health = 0;
    public int count = 0;
    public int bestTime = Integer.MAX_VALUE;
    public int ticks = 0;
    public boolean done = false;
    // Sprite row 0..7 in MathTables.playerFrames
    public int direction = 0;
    // -1 marks a catcher as the throw target
    public int mode = 0;
    public int walkFrame = 0;
    public boolean walking = false;
    // Distance to the ball in mm
    public int ballDistance = 0;

    public int speedUnits() {
        // Integer math truncates: speed 36 gives 36 * 10000 / 3600 = 100, and speed 1 gives 2.
        return speed * 1000 * 10 / 3600;
    }

    public MovingBody(int x, int y, int power, int runSpeed, int count, int hp) {
        position[0] = x;
        position[1] = y;
        throwPower = power;
        speed = runSpeed;
        health = hp;
        ticks = 0;
    }
}
