// Stand-in for the game's TCP server, which can't be had here. Plain Java 17, one file:
//   java stubs/server/GameServer.java [port] [battleSeconds]     (defaults 52145 and 60)
// It listens on loopback only and speaks the client's line protocol, ID SEP HASH SEP BODY with
// SEP = "%^#|#^%": accounts in memory (register, log in), the single-player rating, and an online
// battle for one player whose tank the server moves by dead reckoning from the client's controls.
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GameServer {
    static final String SEP = "%^#|#^%";
    static final int TANK_ID = 1000001, MOVE_TIME = 100, SHOT_STEP = 25;
    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    static int battleSeconds;

    static class Account {
        final String login, pass;
        final int id;
        volatile int total;

        Account(String login, String pass, int id) {
            this.login = login;
            this.pass = pass;
            this.id = id;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 52145;
        battleSeconds = args.length > 1 ? Integer.parseInt(args[1]) : 60;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("game server stand-in listening on 127.0.0.1:" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(new Client(socket)).start();
        }
    }

    static class Client implements Runnable {
        final Socket socket;
        PrintWriter out;
        int hash;
        Account account;
        // the battle: waiting for the client's next line after 116, then running from 108
        boolean battlePending, inBattle;
        long battleStart, lastMove;
        int x = 44, y = 76, orientation, shots, shotCounter;
        boolean moving, fire;
        String layout = "";

        Client(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try (socket) {
                out = new PrintWriter(socket.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.contains(SEP)) continue; // the client's ack of one of ours
                    String[] parts = line.split(java.util.regex.Pattern.quote(SEP), 3);
                    synchronized (this) {
                        out.println(parts[1]);
                        handle(Integer.parseInt(parts[0]), parts.length > 2 ? parts[2] : "");
                    }
                }
            } catch (IOException e) {
                System.out.println("client gone: " + e);
            }
        }

        synchronized void send(int id, String body) {
            out.println(id + SEP + (++hash) + SEP + body);
        }

        void handle(int id, String body) {
            if (battlePending && (id == 3 || id == 7)) startBattle();
            switch (id) {
                case 1 -> login(body.split(java.util.regex.Pattern.quote(SEP)));
                case 2 -> {
                    battlePending = true;
                    layout = body;
                    send(116, "");
                }
                case 3 -> control(body.split("\\|"));
                case 8 -> rating(body.split("\\|"));
                default -> { } // 7: a ping
            }
        }

        void login(String[] fields) {
            String login = fields[1], pass = fields[2];
            Account known = accounts.get(login);
            if (fields[0].equals("1")) {
                if (known != null) {
                    send(102, "-3");
                    return;
                }
                known = new Account(login, pass, accounts.size() + 1);
                accounts.put(login, known);
            } else if (known == null) {
                send(102, "-2");
                return;
            } else if (!known.pass.equals(pass)) {
                send(102, "-1");
                return;
            }
            account = known;
            send(101, account.id + "|" + account.total + "|");
        }

        void startBattle() {
            battlePending = false;
            inBattle = true;
            battleStart = lastMove = System.currentTimeMillis();
            x = 44;
            y = 76;
            orientation = shots = 0;
            moving = fire = false;
            // "x|y|type||...|||bots|||bonuses": each 20x20 cell fills its 4x4 block of micro cells
            StringBuilder map = new StringBuilder();
            String cells = layout.split("\\|\\|\\|", -1)[0];
            for (String cell : cells.split("\\|\\|")) {
                String[] c = cell.split("\\|");
                if (c.length < 3) continue;
                for (int dx = 0; dx < 4; dx++)
                    for (int dy = 0; dy < 4; dy++)
                        map.append(Integer.parseInt(c[0]) * 4 + dx).append('|')
                                .append(Integer.parseInt(c[1]) * 4 + dy).append('|').append(c[2]).append("||");
            }
            send(108, map + "" + TANK_ID);
            sendTank();
            timer.schedule(this::endBattle, battleSeconds, TimeUnit.SECONDS);
        }

        int time() {
            return (int) (System.currentTimeMillis() - battleStart);
        }

        void sendTank() {
            String name = account != null ? account.login : "player";
            send(104, time() + "|" + TANK_ID + "|" + name + "|5|" + (moving ? 1 : 0) + "|" + orientation + "|"
                    + x + "|" + y + "|0|4|" + MOVE_TIME + "|1000");
        }

        void control(String[] c) {
            if (!inBattle) return;
            // dead reckoning: one micro cell per MOVE_TIME ms while moving, kept inside 0..76
            long now = System.currentTimeMillis();
            int steps = (int) ((now - lastMove) / MOVE_TIME);
            lastMove += (long) steps * MOVE_TIME;
            if (moving && orientation >= 0 && orientation <= 3) {
                x = Math.max(0, Math.min(76, x + (orientation == 1 ? steps : orientation == 3 ? -steps : 0)));
                y = Math.max(0, Math.min(76, y + (orientation == 2 ? steps : orientation == 0 ? -steps : 0)));
            }
            orientation = Integer.parseInt(c[0]);
            moving = Boolean.parseBoolean(c[1]);
            boolean pressed = Boolean.parseBoolean(c[2]) && !fire;
            fire = Boolean.parseBoolean(c[2]);
            sendTank();
            if (pressed && orientation >= 0 && orientation <= 3) shoot();
        }

        void shoot() {
            shots++;
            int id = 2000000 + (shotCounter++ % 1000) * 1000 + TANK_ID % 1000;
            int sx = x + 1, sy = y + 1, t = time();
            send(105, t + "|" + id + "|" + orientation + "|" + sx + "|" + sy);
            // one micro cell per SHOT_STEP ms until the 2x2 shot reaches the field's edge
            int steps = switch (orientation) {
                case 0 -> sy;
                case 1 -> 78 - sx;
                case 2 -> 78 - sy;
                default -> sx;
            };
            int ex = orientation == 1 ? 78 : orientation == 3 ? 0 : sx;
            int ey = orientation == 2 ? 78 : orientation == 0 ? 0 : sy;
            send(106, (t + steps * SHOT_STEP) + "|" + id + "|" + ex + "|" + ey);
        }

        synchronized void endBattle() {
            if (!inBattle) return;
            inBattle = false;
            send(109, "0|" + shots + "|0|0|0|0|0|");
            send(117, ratingList());
        }

        void rating(String[] levelAndScores) {
            int total = 0;
            for (int i = 1; i < levelAndScores.length; i++) total += Integer.parseInt(levelAndScores[i]);
            if (account != null) account.total = total;
            send(117, ratingList());
        }

        static String ratingList() {
            List<Account> all = new ArrayList<>(accounts.values());
            all.sort((a, b) -> b.total - a.total);
            StringBuilder list = new StringBuilder();
            for (int i = 0; i < all.size(); i++)
                list.append(i + 1).append(SEP).append(all.get(i).login).append(SEP).append(all.get(i).total).append(SEP);
            return list.toString();
        }
    }
}
