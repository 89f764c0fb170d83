/*
 * A Runnable with no fields whose constructor and run method both do nothing.
 */
package slide.photoMaker;

final class PhotoActivityTask implements Runnable {
	public PhotoActivityTask() {
	}
	
	@Override
	public void run() {
	}
}
