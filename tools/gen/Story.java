/** The story start: /ts1.dat, its scripts, the map, the hero/talker/chest roles and their images. */
public class Story {

	static void write(Ctx ctx) {
	}
}
