package velravan.alexey.share;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class WayFinder {

    Pair<Integer, Integer> smallEnd, smallStart;
    Map map;

    public WayFinder(Map map, Pair<Integer, Integer> smallStart, Pair<Integer, Integer> smallEnd) {
        this.map = map;
        // Start and end are copied, so later changes to the caller's pairs do not affect the
        // search.
        this.smallStart = new Pair<>(smallStart.getX(), smallStart.getY());
        this.smallEnd = new Pair<Integer, Integer>(smallEnd.getX(), smallEnd.getY());
    }
    /*
     * Каждая ячейка поля хранит значения, которые являются
     * оценками действительных длин путей: g[i][j] - длина пути от стартовой
     * ячейки до ячейки (i, j), h[i][j] - эвристическая оценка длины пути от
     * ячейки (i, j) до конечной ячейки, f[i][j] - сумма g[i][j] + h[i][j]. Она
     * определяет приоритет ячейки в очереди
     */

    public LinkedList getWay() {
        // The grid is fixed at 20x20. Start, end and the way table must cover indices 0..19, or
        // the array accesses go out of bounds.
        int small_map[][] = map.getWayTable();
        List<Pair<Integer, Integer>> open = new ArrayList<>(); // Стандартная очередь A*
        List<Pair<Integer, Integer>> closed = new ArrayList<>(); // Закрытые ячейки
        // g, h, f - Эта конструкция нужна для хранения информации для каждой ячейки
        Integer g[][] = new Integer[20][20];
        Integer h[][] = new Integer[20][20];
        Integer f[][] = new Integer[20][20];
        // Это поле нужно, чтобы при нахождении пути восстановить сам путь по полученным
        // данным
        Pair<Integer, Integer> came_from[][] = new Pair[20][20];
        // Стартовая ячейка по стоимости = 0.
        g[smallStart.getX()][smallStart.getY()] = 0;
        // Heuristic example: (1,2) to (4,6) gives 16 * (3 + 4) = 112.
        h[smallStart.getX()][smallStart.getY()] = heuristic_cost_estimate(smallStart, smallEnd);
        f[smallStart.getX()][smallStart.getY()] = h[smallStart.getX()][smallStart.getY()] + g[smallStart.getX()][smallStart.getY()];
        open.add(smallStart);
        while (!open.isEmpty()) {
            // Ищем минимум
            Pair<Integer, Integer> current = minimum_from_open(open, f);
            // Если нашли искомую ячейку, останавливаемся и возвращаем путь
            if (current.equals(smallEnd)) {
                // The path runs from the end back to the start, both included. When start equals
                // end, it holds a single cell.
                return reconstruct_path(smallEnd, came_from);
            }
            open.remove(current); // Иначе закрываем текущую ячейку
            closed.add(current);
            check_neighbours(current, open, closed, g, h, f, small_map, came_from);
        }
        // Null means every reachable cell was closed without reaching the end.
        return null; // Открытая очередь закончилась и мы не нашли искомой ячейки
    }

    /*
     * Ищем минимум в очереди. Просто перебираем все элементы очереди и ищем минимум
     */
    private Pair<Integer, Integer> minimum_from_open(List<Pair<Integer, Integer>> open,
            Integer f[][]) {
        Pair<Integer, Integer> minimum_pair = null;
        int minimum_f = 100000000;
        // Ищем минимум
        for (int i = 0; i < open.size(); i++) {
            Pair<Integer, Integer> currentPair = open.get(i);
            // The strict comparison keeps the earliest cell in open among equal f values.
            if (f[currentPair.getX()][currentPair.getY()] < minimum_f) {
                minimum_pair = currentPair;
                minimum_f = f[currentPair.getX()][currentPair.getY()];
            }
        }
        return minimum_pair; // вернули минимум
    }

    /*
     * Манхэттенское расстояние между ячейками, умноженное на 16
     */
    private int heuristic_cost_estimate(Pair<Integer, Integer> smallStart, Pair<Integer, Integer> smallEnd) {
        int dx = Math.abs(smallStart.getX() - smallEnd.getX());
        int dy = Math.abs(smallStart.getY() - smallEnd.getY());
        // The route found is certain to be shortest only while every entered cell costs at least
        // 16 in the way table.
        return 16 * (dx + dy);
    }

    /*
     * Проверяем соседей: добавляем соседей в открытую очередь и обновляем их оценки
     */
    private void check_neighbours(Pair<Integer, Integer> current, List<Pair<Integer, Integer>> open,
            List<Pair<Integer, Integer>> closed, Integer g[][], Integer h[][], Integer f[][],
            int map[][], Pair<Integer, Integer> came_from[][]) {
        // Only four-way moves are produced, with no diagonals.
        List<Pair<Integer, Integer>> neighbours = new ArrayList<Pair<Integer, Integer>>();
        int x = current.getX();
        int y = current.getY();
        // Проверяем соседей, чтобы координаты не были за пределами поля
        if (x > 0)
            neighbours.add(new Pair<Integer, Integer>(x - 1, y)); // Левый сосед
        if (x < 19)
            neighbours.add(new Pair<Integer, Integer>(x + 1, y)); // Правый сосед
        if (y > 0)
            neighbours.add(new Pair<Integer, Integer>(x, y - 1)); // Верхний сосед
        if (y < 19)
            neighbours.add(new Pair<Integer, Integer>(x, y + 1)); // Нижний сосед
        for (int i = 0; i < neighbours.size(); i++) { // Перебираем все пары
            // Neighbours are new Pair objects, so open and closed match them only if Pair.equals
            // compares coordinates.
            if (closed.contains(neighbours.get(i)))
                continue; // Если клетка уже закрыта, пропускаем
            {
                // A step costs the way table value of the entered cell. No cell is excluded here,
                // so a cell can only be avoided through its cost.
                Integer x_current = neighbours.get(i).getX();
                Integer y_current = neighbours.get(i).getY();
                // Длина пути = существующая g + длина пути до соседа
                int tentative_g_score = g[x][y] + map[x_current][y_current];
                boolean tentative_is_better = false;
                if (!open.contains(neighbours.get(i))) { // Если соседа нет в открытой
                    // очереди,
                    open.add(neighbours.get(i)); // добавляем его и
                    // устанавливаем, что путь найден
                    tentative_is_better = true;
                } else if (tentative_g_score < g[x_current][y_current]) {
                    // Иначе, если путь найден
                    // меньше, помечаем, что путь
                    // найден
                    tentative_is_better = true;
                }
                if (tentative_is_better) {
                    // Заполняем массив предшествующих и обновляем длину пути
                    came_from[x_current][y_current] = current;
                    g[x_current][y_current] = tentative_g_score;
                    h[x_current][y_current] = heuristic_cost_estimate(neighbours.get(i), smallEnd);
                    f[x_current][y_current] = g[x_current][y_current] + h[x_current][y_current];
                }
            }
        }
    }

    // Восстанавливаем путь от конечной ячейки до стартовой
    private LinkedList<Pair<Integer, Integer>> reconstruct_path(Pair<Integer, Integer> smallEnd,
            Pair<Integer, Integer> came_from[][]) {
        LinkedList<Pair<Integer, Integer>> path = new LinkedList<>();
        // The start has no came_from entry, which ends the walk. For example, a straight route
        // from (0,0) to (2,0) gives (2,0), (1,0), (0,0).
        for (Pair<Integer, Integer> current = smallEnd; current != null; current = came_from[current.getX()][current.getY()]) {
            Pair<Integer, Integer> cur_smallEnd = new Pair<Integer, Integer>(current.getX(), current
                    .getY());
            current = cur_smallEnd;
            path.add(new Pair<Integer, Integer>(current.getX(), current.getY()));
        }
        return path;
    }
}
