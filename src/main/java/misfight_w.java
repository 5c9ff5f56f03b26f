import javax.microedition.midlet.MIDlet;

public class misfight_w extends MIDlet {
	private C c;

public void startApp() {
                                        // Runs on first start and on every resume; only the first
                                        // constructs C, and a resume goes on with the same game.
                                        if(c==null)c=new C(this);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
