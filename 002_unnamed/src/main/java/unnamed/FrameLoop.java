package unnamed;

import motorola.motoid.MotoID;

public final class FrameLoop implements Runnable {

	private Thread worker;
	private GameCanvas canvas;
	private MotoID app;
	private int periodMs;
	private Screen screen;
	
	public FrameLoop(MotoID app, Screen screen, float interval){
		super();
		
		// Zero is rejected. A negative interval means seconds per frame (-0.5 gives 500 ms); a
		// positive one means frames per second (20 gives 50 ms).
		if(interval == 0){
			throw new Error("FPS=0");
		}
		
		this.app = app;
		canvas = MotoID.getCanvas();
		this.screen = screen;
		worker = null;	
		
		// calc redraw interval
		if(interval < 0){
			periodMs = (int) (1000.0f * -interval);
		}else{
			periodMs = (int) (1000.0f/interval);
		}
		
		// create & start thread
		worker = new Thread(this);
		worker.start();
		
	}
	
	public final void run() {
		long then;
		boolean active = true;
		boolean crashed = false;
		long now = System.currentTimeMillis();
		int delay = periodMs;
		
		while(active && !crashed){
			try{
				// snooze during anim interval
				if(delay > 0){
					Thread.sleep( delay );
				}
				
				// tick the screen, then queue a repaint
				screen.tick();
				canvas.requestRepaint();
				
				// loop interval of zero indicated end
				then = now;
				now = System.currentTimeMillis();
				delay = (int)(now - then);
				
				// A screen reporting delay 0 ends the loop after this frame.
				if(screen.getDelay() == 0){
					active = false;
				}else{
					// Net result: delay equals periodMs every frame; elapsed time does not shorten
					// the next sleep.
					delay += (periodMs - delay);
				}
				
			}catch(InterruptedException nope){
				// thread end signal
				active = false;
			}catch(Throwable oops){
				// something went wrong that we did not expect! notify upstream!
				app.warn(this, oops.getMessage());
				oops.printStackTrace();
				// Any other failure stops the loop after logging.
				crashed = true;
			}
		
		}
		
	}
	
	public final void stop(){
		worker.interrupt();
	}
	
	public final boolean isStopped(){
		// True when no thread exists or it has finished.
		if(worker != null){
			if(worker.isAlive()){
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}
	}
	
}
