package mr.ultrasound.ultrasync.main;

public class UnitTest 
{
    /**
     * Static native entry point with no Java-side logic.
     */
    public native static void process();
}
