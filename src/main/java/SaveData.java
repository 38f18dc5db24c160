import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;

/**
 * Persistent game data storage.
 *
 * This class encapsulates all settings and scores stored in the file
 * "MHPS.dat".  Methods are provided to read and write the values.
 */
public final class SaveData
{
    /** Whether the light is turned on. */
    protected static boolean lightEnabled;
    /** Whether vibration is enabled. */
    protected static boolean vibrationEnabled;
    /** Whether sound effects are enabled. */
    protected static boolean soundEnabled;
    /** Not used by this class. */
    public static byte reservedByte;
    /** Main application object that receives the results of a game. */
    protected static MHPS game;
    /** Not used by this class. */
    public static int reservedInt;
    /** Not used by this class. */
    public static int reservedCounter;
    /** Buffer for reading and writing binary data. */
    protected static byte[] ioBuffer;
    /** The highest score achieved. */
    protected static int score;
    /** Not used by this class. */
    public static int reservedTotal;
    
    /**
     * Static initialiser. Reads presets and score from persistent storage or
     * initialises default values.
     */
    static
    {
        // Initialise members.
        lightEnabled = true;
        vibrationEnabled = true;
        soundEnabled = true;
        // Four bytes fits the widest stored value, the score; flag reads and writes use only index
        // 0.
        ioBuffer = new byte[4];
        
        try
        {
            // If the data file exists, load the values.
            if (File.exists("MHPS.dat") >= 0)
            {
                File file = new File();
                int fd = file.open("MHPS.dat");
                // The file holds three flag bytes (light, vibration, sound), then a four-byte
                // score, in this order; saveData must write the same order.
                lightEnabled = (readByte(file, fd) == 1);
                vibrationEnabled = (readByte(file, fd) == 1);
                soundEnabled = (readByte(file, fd) == 1);
                score = readScore(file, fd);
                file.close(fd);
            }
            else
            {
                // File does not exist, so initialise defaults.
                lightEnabled = true;
                vibrationEnabled = true;
                soundEnabled = true;
                score = 0;
            }
            
            // Activate the light if necessary.
            if (lightEnabled)
                Light.setLightOn();
        }
        catch (Exception ignored)
        {
            // On error, fall back to defaults.
            lightEnabled = true;
            vibrationEnabled = true;
            soundEnabled = true;
            score = 0;
            // Matches lightEnabled being reset to true, so the backlight agrees with the stored
            // flag after a failed load.
            Light.setLightOn();
        }
    }
    
    /** Prevent instantiation; all members are static. */
    private SaveData()
    {
    }
    
    /**
     * @return whether the light is enabled.
     */
    public static boolean isLightEnabled()
    {
        return lightEnabled;
    }
    
    /** Control the light state. */
    public static void setLightOn(boolean b)
    {
        // The light changes at once; vibration and sound only change a flag that callers read.
        lightEnabled = b;
        if (lightEnabled)
            Light.setLightOn();
        else
            Light.setLightOff();
    }
    
    /**
     * @return whether vibration is enabled.
     */
    public static boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }
    
    /** Control vibration state. */
    public static void setVibrationEnabled(boolean b)
    {
        // Not written to the file until saveData is called.
        vibrationEnabled = b;
    }
    
    /**
     * @return whether sound effects are enabled.
     */
    public static boolean isSoundEnabled()
    {
        return soundEnabled;
    }
    
    /** Control sound state. */
    public static void setSoundEnabled(boolean b)
    {
        soundEnabled = b;
    }
    
    /** Read a single byte from the file. */
    protected static byte readByte(File file, int fd)
    {
        try
        {
            file.read(fd, ioBuffer, 0, 1);
        }
        catch (Exception e)
        {
            // Handed on, so that the static initialiser falls back to the defaults.
            throw new RuntimeException(e.toString());
        }
        return ioBuffer[0];
    }
    
    /** Read a 32 bit integer from the file. */
    protected static int readScore(File file, int fd)
    {
        try
        {
            file.read(fd, ioBuffer, 0, 4);
        }
        catch (Exception e)
        {
            // Handed on, so that the static initialiser falls back to the defaults.
            throw new RuntimeException(e.toString());
        }
        // Little-endian, low byte first. The masks stop sign extension of the byte values, e.g.
        // bytes 0x10, 0x27, 0, 0 give 10000.
        return ((ioBuffer[3] << 24) & 0xFF000000) |
               ((ioBuffer[2] << 16) & 0xFF0000) |
               ((ioBuffer[1] << 8)  & 0xFF00) |
               (ioBuffer[0]         & 0xFF);
    }
    
    /** Writes one byte. */
    protected static void writeByte(File file, int fd, byte data)
    {
        try
        {
            ioBuffer[0] = data;
            file.write(fd, ioBuffer, 0, 1);
        }
        catch (Exception e)
        {
        }
    }
    
    /** Writes one 32 bit integer. */
    protected static void writeScore(File file, int fd, int data)
    {
        int i = 0;
        while (i < 4)
        {
            // Low byte first, matching readScore: 10000 is stored as 0x10, 0x27, 0x00, 0x00. The
            // shift and mask keep data non-negative after the first byte.
            ioBuffer[i] = (byte)(data % 256);
            data = (data >>> 8) & 0xFFFFFF;
            i++;
        }
        try
        {
            file.write(fd, ioBuffer, 0, 4);
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Check whether the given score is higher than the current highscore. If
     * yes, store it and return true.
     *
     * @param s The score to record.
     * @return true if a new highscore was made.
     */
    public static boolean recordScore(int s)
    {
        boolean newHighScore = false;
        // Zero or negative scores never replace the high score and never touch the file.
        if (s <= 0)
            return false;
        // Only a strictly higher score is kept, so equalling the high score returns false.
        if (s > score)
        {
            score = s;
            newHighScore = true;
            
            // Save the high score immediately.
            saveData();
        }
        return newHighScore;
    }
    
    /** @return the stored high score. */
    public static int getScore()
    {
        return score;
    }
    
    /**
     * Resets the high score to zero.
     */
    public static void resetScore()
    {
        // Changes only the value in memory; the file keeps the old score until saveData runs.
        score = 0;
    }
    
    /**
     * Saves the settings and the high score.
     */
    public static void saveData()
    {
        try
        {
            File file = new File();
            // Writes in the same order the static initialiser reads: three flags, then the score.
            int fd = file.open("MHPS.dat");
            writeByte(file, fd, lightEnabled ? (byte) 1 : (byte) 0);
            writeByte(file, fd, vibrationEnabled ? (byte) 1 : (byte) 0);
            writeByte(file, fd, soundEnabled ? (byte) 1 : (byte) 0);
            writeScore(file, fd, score);
            file.close(fd);
        }
        catch (Exception e)
        {
        }
    }
}
