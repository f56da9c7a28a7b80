/*
 * Weather overlay that keeps its particles in one flat short array, six values each, and moves,
 * respawns and draws them on every render call. setSpawnArea must come before setType, because
 * setType sizes the array from width times height and seeds positions inside that area.
 * setScreenSize feeds the drift range and the flash size, and setOffset shifts only the particle
 * drawing. setType drops any loaded assets and builds those of one type; sun uses a looping
 * AnimationPlayer instead of particles. Lightning rain adds full-screen white flashes timed from
 * the system clock.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class WeatherEffect {
    // <editor-fold defaultstate="collapsed" desc="Variables">

    private byte weatherType;
    /**
     * Seeded from the clock in the constructor.
     */
    private Random random = new Random();
    public static final int WEATHER_NONE = 0;
    /**
     * Null for none and sun; every other type walks it in steps of six.
     */
    private short[] particles;
    /**
     * Spawn area, in particle coordinates before the offset translation.
     */
    private short width;
    private short height;
    public static final int WEATHER_CLOUD = 1;
    private Image[] images;
    private AnimationData cloudAnim;
    public static final int WEATHER_GUANGQIU = 2;
    private static final String GUANGQIU_SPRITE_PATH = "/weather/";
    public static final int WEATHER_SUN = 3;
    private AnimationPlayer sunAnim;
    public static final int WEATHER_RAIN = 4;
    public static final int WEATHER_SNOW = 5;
    public static final int WEATHER_NIGHT = 6;
    private AnimationData nightAnim;
    public static final int WEATHER_LIGHTNING_RAIN = 7;
    private int flashDelay;
    private long lastTime;
    private long now;
    private short screenWidth;
    private short screenHeight;
    private short offsetX;
    private short offsetY;

    public WeatherEffect() {
        random.setSeed(System.currentTimeMillis());
        weatherType = WEATHER_NONE;
    }

    public final void setSpawnArea(int spawnW, int spawnH) {
        width = (short) spawnW;
        height = (short) spawnH;
    }

    public final void setScreenSize(int sw, int sh) {
        screenWidth = (short) sw;
        screenHeight = (short) sh;
    }

    public final void setOffset(int x, int y) {
        offsetX = (short) x;
        offsetY = (short) y;
    }
    // </editor-fold>

    /**
     * Update and draw the particles of the current weather.
     */
    public final void render(Graphics g) {
        // <editor-fold defaultstate="collapsed" desc="Render">
        if (weatherType == WEATHER_NONE) {
            return;
        }

        if (weatherType == WEATHER_SUN) {
            if (sunAnim != null) {
                sunAnim.paint(g);
                sunAnim.nextFrame(true);
            }
        } else {

            // Velocities stay fixed after initParticle, so each step simply adds them to x and y.
            for (int i = 0; i < particles.length; i += 6) {

                // Update Position
                particles[i + 2] += particles[i + 4];
                particles[i + 3] += particles[i + 5];


                // Respawn particles that left the area
                if (particles[i + 2] + 80 < 0 || particles[i + 3] > this.height) {
                    initParticle(i);
                    if (particles[i + 4] == 0) { // No horizontal movement
                        particles[i + 2] = (short) Math.abs(this.width);
                    } else {
                        // Cloud example: width 240 gives x in 240..319, just beyond the right
                        // edge, so clouds drift in from the side.
                        if (particles[i + 5] == 0) { // No vertical movement, spawn past the right edge
                            particles[i + 2] = (short) (this.width + Math.abs(random.nextInt() % getDriftRange(i)));
                        } else { // Diagonal movement
                            // Diagonal particles may start up to the drift range past the right
                            // edge. Example: rain with screenHeight 320 has drift 96, so with
                            // width 240 x falls in 0..335 and drops can slant into view across the
                            // whole area.
                            particles[i + 2] = (short) Math.abs(random.nextInt() % (width + getDriftRange(i)));
                        }
                    }
                    // Only x exactly at width (such as horizontally still particles) lands here
                    // among those placed at or past the edge; the rest start at y 0 from the top.
                    if (particles[i + 2] <= this.width) { // Inside the area: start at the top edge
                        particles[i + 3] = 0;
                    } else { // Past the right edge: start at a random height
                        particles[i + 3] = (short) Math.abs(random.nextInt() % this.height);
                    }
                }
            }

            // The translation wraps only particle drawing and is undone afterwards, so the flashes
            // below stay in screen coordinates.
            g.translate(-offsetX, -offsetY);
            for (int i = 0; i < particles.length; i += 6) {
                if (weatherType == WEATHER_NIGHT) {
                    nightAnim.draw(g, particles[i], particles[i + 1], particles[i + 2],
                            particles[i + 3], false);
                } else if (weatherType == WEATHER_RAIN || weatherType == WEATHER_LIGHTNING_RAIN) {
                    if (particles[i] == 0) {
                        g.setColor(0xffffff);
                    } else if (particles[i] == 1) {
                        g.setColor(0xB8B8B8);
                    }
                    g.drawLine(particles[i + 2], particles[i + 3], particles[i + 2] - 2, particles[i + 3] + 5);
                } else if (weatherType == WEATHER_SNOW) {
                    if (particles[i] == 0) {
                        g.setColor(0x453F09);
                        g.drawLine(particles[i + 2], particles[i + 3], particles[i + 2], particles[i + 3]);
                    } else if (particles[i] == 1) {
                        g.setColor(0xAE9D0A);
                        g.fillRect(particles[i + 2], particles[i + 3], 2, 2);
                    }
                } else if (weatherType == WEATHER_GUANGQIU) {
                    // Anchor 3 is HCENTER | VCENTER, so the image is centred on the particle.
                    g.drawImage(images[particles[i]], particles[i + 2], particles[i + 3], 3);
                } else if (weatherType == WEATHER_CLOUD) {
                    cloudAnim.draw(g, particles[i], particles[i + 1], particles[i + 2],
                            particles[i + 3], false);
                }
            }
            g.translate(offsetX, offsetY);

            if (weatherType == WEATHER_LIGHTNING_RAIN) {
                // Relative to lastTime, three 100 ms white flashes begin after flashDelay,
                // flashDelay + 200 and flashDelay + 400; at flashDelay + 500 the cycle restarts
                // with a new delay of 10 to 20 s.
                now = System.currentTimeMillis();
                // Flash 1
                if (now - lastTime > this.flashDelay && now - lastTime < (this.flashDelay + 100)) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (now - lastTime >= this.flashDelay + 200 && now - lastTime < (this.flashDelay + 300)) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (now - lastTime >= this.flashDelay + 400 && now - lastTime < (this.flashDelay + 500)) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                } else if (now - lastTime >= this.flashDelay + 500) {
                    lastTime = now;
                    this.flashDelay = randomInRange(10000, 20000);
                }
            }
        }
        // </editor-fold>
    }

    /** Set the particle effect type. */
    public final void setType(int type) {
        // Clears every asset first, so only the new type's assets are held.
        particles = null;
        cloudAnim = null;
        images = null;
        sunAnim = null;
        nightAnim = null;
        this.weatherType = (byte) type;

        int particleDeployRatio = 0; //how many pixels per a particle, 0 means won't be initialized


        if (type == this.WEATHER_CLOUD) {
            cloudAnim = new AnimationData();
            cloudAnim.loadFile("/weather/yun01.av");
            cloudAnim.setCacheGroup(1);
            // With a 240x320 spawn area (76800 px), the ratios give 1 cloud, 62 guangqiu, 48 rain,
            // 768 snow or 12 night particles; an area smaller than the ratio gives none, and
            // render then draws nothing.
            particleDeployRatio = 40000;
        } else if (type == this.WEATHER_GUANGQIU) {
            String[] guangqiu = {"guangqiu1.gf", "guangqiu2.gf"};
            images = new Image[guangqiu.length];
            for (int i = 0; i < images.length; i++) {
                images[i] = ImageLoader.load(GUANGQIU_SPRITE_PATH + guangqiu[i], 1);
            }
            particleDeployRatio = 1225;
        } else if (type == this.WEATHER_SUN) {
            sunAnim = new AnimationPlayer();
            // The sun stays at 0, 0 and is drawn before the offset translation.
            sunAnim.load("/weather/sunshine01.av", "pics", 1);
            sunAnim.setPosition(0, 0);
        } else if (type == this.WEATHER_RAIN || type == this.WEATHER_LIGHTNING_RAIN) {
            if (type == this.WEATHER_LIGHTNING_RAIN) {
                // The first flash comes after 1 to 3 s, sooner than later ones.
                flashDelay = this.randomInRange(1000, 3000);
                lastTime = System.currentTimeMillis();
            }
            particleDeployRatio = 1600;
        } else if (type == this.WEATHER_SNOW) {
            particleDeployRatio = 100;
        } else if (type == this.WEATHER_NIGHT) {
            nightAnim = new AnimationData();
            nightAnim.loadFile("/weather/kuye.av");
            nightAnim.setCacheGroup(1);
            particleDeployRatio = 6400;
        }

        // Integer division truncates the particle count before it is multiplied by the six slots.
        if (particleDeployRatio > 0) {
            // Each particle uses 6 values:
            // 0. Type, or animIndex of particle drawn
            // 1. frame
            // 2. x
            // 3. y
            // 4. xvel
            // 5. yvel
            particles = new short[width * height / particleDeployRatio * 6];
            for (int i = 0; i < particles.length; i += 6) {
                this.initParticle(i);
                // The area starts already filled, with x spread over the area plus the drift
                // margin and y over the full height.
                particles[i + 2] = (short) Math.abs(random.nextInt() % (width + getDriftRange(i)));
                particles[i + 3] = (short) Math.abs(random.nextInt() % height);
            }
        }
    }

    /**
     * Sets type, velocities and, for night and cloud, the frame, but not the position;
     * getDriftRange reads these velocities, so callers run this first and then set x and y.
     */
    private void initParticle(int i) {
        if (weatherType == WEATHER_NIGHT) {
            // A random sequence of nightAnim becomes the particle's animation; frame is never
            // advanced in render.
            particles[i] = (short) Math.abs(random.nextInt() % nightAnim.getSequenceCount());
            particles[i + 1] = 0;
            particles[i + 4] = (short) randomInRange(-3, -1);
            particles[i + 5] = (short) randomInRange(1, 3);
        } else if (weatherType == WEATHER_RAIN || weatherType == WEATHER_LIGHTNING_RAIN) {
            particles[i] = (short) Math.abs(random.nextInt() % 2);
            particles[i + 4] = -3;
            particles[i + 5] = 10;
        } else if (weatherType == WEATHER_SNOW) {
            particles[i] = (short) Math.abs(random.nextInt() % 2);
            // Snow moves 5 to 10 px left per step but only 1 px down, so it blows mostly sideways.
            particles[i + 4] = (short) randomInRange(-10, -5);
            particles[i + 5] = 1;
        } else if (weatherType == WEATHER_GUANGQIU) {
            particles[i] = (short) Math.abs(random.nextInt() % 2);
            particles[i + 4] = (short) randomInRange(-3, -1);
            particles[i + 5] = (short) randomInRange(1, 3);
        } else if (weatherType == WEATHER_CLOUD) {
            particles[i] = 0;
            particles[i + 1] = 0;
            particles[i + 4] = -1;
            particles[i + 5] = 0;
        }
    }

    /**
     * Horizontal distance covered while falling screenHeight: steps (screenHeight / yvel, integer
     * division) times xvel. Night with yvel 3, xvel -2 and screenHeight 320 gives 106 * 2 = 212.
     */
    private int getDriftRange(int i) {
        if (particles[i + 4] == 0) {
            return 0;
        }
        if (particles[i + 5] == 0) {
            return 80;
        }
        return Math.abs((screenHeight / particles[i + 5]) * particles[i + 4]);
    }

    private int randomInRange(int minVal, int maxVal) {
        // Inclusive on both ends: (-3, -1) gives -3 plus a remainder of 0..2, so -3..-1.
        return minVal + Math.abs(random.nextInt()) % (maxVal - minVal + 1);
    }
}
