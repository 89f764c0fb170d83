/*
 * Three public boolean flags, each starting false, that callers read and set directly; nothing
 * here ties one flag to another.
 */
package slide.photoMaker;

class SensorState {
    public boolean IsAvailable = false;
    public boolean IsNeeded = false;
    public boolean IsRunning = false;
}
