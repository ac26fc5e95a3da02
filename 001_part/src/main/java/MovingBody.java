public final class MovingBody {

    public int[] position = new int[]{0, 0};
    public int radius;
    public int speed;
    public int health = 0;
    public int count = 0;
    public int bestTime = Integer.MAX_VALUE;
    public int ticks = 0;
    public boolean done = false;

    public int getKmh() {
        // Integer math truncates: speed 36 gives 36 * 10000 / 3600 = 100, and speed 1 gives 2.
        return speed * 1000 * 10 / 3600;
    }

    public MovingBody(int x, int y, int rad, int spd, int count, int hp) {
        position[0] = x;
        position[1] = y;
        radius = rad;
        speed = spd;
        health = hp;
        ticks = 0;
    }
}
