package velravan.alexey.share;

import java.util.HashMap;

/**
 * The single-player levels, repeated over the level numbers. Each level has a middle field (rows
 * 6..13) and the enemy's defence around its base (rows 0..5), one character per 20x20 cell: '.'
 * empty, k brick, w water, b concrete, c camouflage. The spawn corners, both bases, the cell left of
 * the enemy base that team 0 bots head for and the player's start stay free.
 */
public class MapsCollection {
	public String[][] maps = {
			{
				"....kk........kk....",
				"....kk..bb....kk....",
				".ww.......ww......w.",
				".ww..cc...ww..cc..w.",
				".....cc.kkkk..cc....",
				"..bb......kk.....bb.",
				"..bb..ww......ww....",
				"......ww..kk..ww....",
			}, {
				"kk..kk..kk..kk..kk..",
				"....................",
				"..wwww......wwww....",
				"..........bb........",
				"..........bb........",
				"....wwww......wwww..",
				"....................",
				"..kk..kk..kk..kk..kk",
			}, {
				"........bb..........",
				"..cc....bb.....cc...",
				"..cc...........cc...",
				"kkkkk..kkkkkk..kkkkk",
				"....................",
				"..ww....cccc....ww..",
				"..ww............ww..",
				"........kk..........",
			}, {
				"...b....b....b....b.",
				"....................",
				".kk..kk..kk..kk..kk.",
				".kk..kk..kk..kk..kk.",
				"....................",
				"ww..w..ww..ww..w..ww",
				"....................",
				"...c....c....c....c.",
			}, {
				"....................",
				"...kkk........kkk...",
				"...k.....bb.....k...",
				"...k..ww....ww..k...",
				"...k..ww....ww..k...",
				"...k.....bb.....k...",
				"...kkk........kkk...",
				"....................",
			}
	};
	private String[][] bases = {
			{
				"......k....k........",
				"......k....k........",
				"......kkkkkk........",
				"..ww............ww..",
				"..ww....bb......ww..",
				"....................",
			}, {
				"....b...........b...",
				"....b..k....k...b...",
				".......kkkkkk.......",
				"ccc..............ccc",
				"ccc....ww..ww....ccc",
				"....................",
			}, {
				"....................",
				".....bb.k....k.bb...",
				"........kbbbbk......",
				"..w..............w..",
				"..w....kkkkkk....w..",
				"....................",
			}, {
				"..k..............k..",
				"..k....k....k....k..",
				".......kkkkkk.......",
				"....ww.......ww.....",
				"....ww..cccc.ww.....",
				"....................",
			}
	};

	public HashMap<Pair<Integer, Integer>, Integer> getMap(int level) {
		return toConstructions(maps[level % maps.length], 6);
	}

	public HashMap<Pair<Integer, Integer>, Integer> getBase(int level) {
		return toConstructions(bases[level % bases.length], 0);
	}

	private HashMap<Pair<Integer, Integer>, Integer> toConstructions(String[] rows, int firstRow) {
		HashMap<Pair<Integer, Integer>, Integer> result = new HashMap<Pair<Integer, Integer>, Integer>();
		for (int y = 0; y < rows.length; y++) {
			for (int x = 0; x < 20; x++) {
				// k, w, b and c give KIRPICHI, VODA, BETON and KAMUFLAZH.
				int construction = ".kwbc".indexOf(rows[y].charAt(x));
				if (construction > 0) {
					result.put(new Pair<Integer, Integer>(x, firstRow + y), Map.KIRPICHI - 1 + construction);
				}
			}
		}
		return result;
	}
}
