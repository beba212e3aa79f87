package unnamed;

/** Who a MessageBox reports to: the waiting script, and the yes and no of a choice. */
public interface Host {
	GameState getEngine();

	void onStart();

	void onStop();
}
