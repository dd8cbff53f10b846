/*
 * Stand-in for the robot, a device that is not rebuilt here: it lets the app's own code run whole
 * on this machine. Run it as `java stubs/Robot.java [port] [video port]` (default 7001 and 7002);
 * it listens on 127.0.0.1 and keeps serving as clients come and go.
 *
 * Port 7001 takes the service's frames: a program's upload (PYTHON_CODE, FILE_DATA blocks,
 * FILE_OVER with the first 16 chars of the MD5 of the code, checked here), START_PYTHON and
 * STOP_PYTHON, and answers each with the request's command byte. Port 7002 takes the remote
 * control's move, roll and rotate commands and sends a small picture a few times a second, drawn
 * from the last move, as an 0x33 frame and 0x34 chunks, each frame 1024 bytes long.
 */

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.imageio.ImageIO;

/**
 * Runs two loopback servers, control and video, and hands each accepted client to its own thread,
 * so a client that fails ends only that thread. Both sides share readFrame, which skips bytes
 * until a start byte of 100 and sizes the frame from the low 12 bits of bytes 1 and 2, and frame,
 * which writes a fixed header and then a little-endian sum of every byte before the last two. A
 * control client's upload keeps state between frames: PYTHON_CODE sizes the code buffer, each
 * FILE_DATA block is copied in at its index times the block size, and FILE_OVER compares the hex
 * MD5 of the buffer with the prefix that was sent. A video client's reader thread stores the
 * move's speed and turn in volatile fields, and a second thread reads them to draw and send
 * pictures until it is interrupted when the reader ends.
 */
public class Robot {
    static final int START_PYTHON = 0x02, STOP_PYTHON = 0x03, PYTHON_CODE = 0x30, FILE_DATA = 0x31,
            FILE_OVER = 0x32, IMAGE = 0x33, IMAGE_CHUNK = 0x34, MOVE = 0x10, ROLL = 0x11, ROTATE = 0x12;
    static final int BLOCK_SIZE = 64;
    static final int CHUNK_SIZE = 256;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
        int videoPort = args.length > 1 ? Integer.parseInt(args[1]) : 7002;
        ServerSocket control = listen(port);
        ServerSocket video = listen(videoPort);
        System.out.println("robot: listening on 127.0.0.1:" + port + " and :" + videoPort);
        new Thread(() -> serve(video, true)).start();
        serve(control, false);
    }

    static ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        return server;
    }

    static void serve(ServerSocket server, boolean video) {
        while (true) {
            try {
                Socket client = server.accept();
                new Thread(() -> {
                    try (Socket socket = client) {
                        if (video) {
                            new Video(socket).run();
                        } else {
                            new Control(socket).run();
                        }
                    } catch (IOException e) {
                        System.out.println("robot: client left (" + e.getMessage() + ")");
                    }
                }).start();
            } catch (IOException e) {
                System.out.println("robot: " + e.getMessage());
                return;
            }
        }
    }

    /** Skips the bytes before a frame's start byte 100, then reads the frame by its length. */
    static ByteBuffer readFrame(DataInputStream in) throws IOException {
        while (in.readUnsignedByte() != 100) {
            // the heartbeat "test" and anything else between frames
        }
        int low = in.readUnsignedByte();
        int high = in.readUnsignedByte() & 15;
        byte[] frame = new byte[(high << 8) | low];
        frame[0] = 100;
        frame[1] = (byte) low;
        frame[2] = (byte) high;
        in.readFully(frame, 3, frame.length - 3);
        return ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A reply or a picture frame of the given size: header, bit 4 of byte 6 set, check bytes. */
    static byte[] frame(int command, byte[] payload, int size) {
        byte[] frame = new byte[size];
        frame[0] = 100;
        frame[1] = (byte) size;
        frame[2] = (byte) ((size >> 8) & 15);
        frame[3] = 2;
        frame[4] = 1;
        frame[6] = 0x10;
        frame[8] = (byte) command;
        frame[9] = (byte) payload.length;
        frame[10] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 11, payload.length);
        int sum = 0;
        for (int i = 0; i < size - 2; i++) {
            sum += frame[i] & 0xff;
        }
        frame[size - 2] = (byte) sum;
        frame[size - 1] = (byte) (sum >> 8);
        return frame;
    }

    static byte[] reply(int command, byte[] payload) {
        return frame(command, payload, 11 + payload.length + 2);
    }

    static class Control {
        final DataInputStream in;
        final OutputStream out;
        byte[] code = new byte[0];
        int blockSize = BLOCK_SIZE;

        Control(Socket socket) throws IOException {
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void run() throws IOException {
            while (true) {
                ByteBuffer frame = readFrame(in);
                int command = frame.get(8);
                switch (command) {
                    case PYTHON_CODE: {
                        code = new byte[frame.getInt(12)];
                        int nameLength = frame.getShort(16);
                        String name = new String(frame.array(), 18, nameLength, StandardCharsets.ISO_8859_1);
                        System.out.println("robot: receiving " + name + ", " + code.length + " bytes");
                        write(reply(PYTHON_CODE, ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
                                .put((byte) 0).putShort((short) blockSize).array()));
                        break;
                    }
                    case FILE_DATA: {
                        int index = frame.getInt(12);
                        int length = frame.getShort(16);
                        System.arraycopy(frame.array(), 18, code, index * blockSize, length);
                        write(reply(FILE_DATA, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                                .put((byte) 0).putInt(index).array()));
                        break;
                    }
                    case FILE_OVER: {
                        String sent = new String(frame.array(), 12, 16, StandardCharsets.ISO_8859_1);
                        boolean ok = md5(code).startsWith(sent);
                        System.out.println("robot: program " + (ok ? "received" : "damaged") + ":\n"
                                + new String(code, StandardCharsets.UTF_8));
                        write(reply(FILE_OVER, new byte[]{(byte) (ok ? 0 : 1)}));
                        break;
                    }
                    case START_PYTHON:
                        System.out.println("robot: start the program");
                        break;
                    case STOP_PYTHON:
                        System.out.println("robot: stop the program");
                        write(reply(STOP_PYTHON, new byte[]{0}));
                        break;
                    default:
                        System.out.println("robot: command " + command);
                }
            }
        }

        void write(byte[] bytes) throws IOException {
            out.write(bytes);
            out.flush();
        }
    }

    static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static class Video {
        final Socket socket;
        volatile float speed = 0;
        volatile float turn = 0;

        Video(Socket socket) {
            this.socket = socket;
        }

        void run() throws IOException {
            Thread pictures = new Thread(this::sendPictures);
            pictures.start();
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    ByteBuffer frame = readFrame(in);
                    switch (frame.get(8)) {
                        case MOVE:
                            speed = frame.getFloat(11);
                            turn = frame.getFloat(15);
                            System.out.println("robot: move " + speed + " " + turn);
                            break;
                        case ROLL:
                            System.out.println("robot: roll " + frame.get(11));
                            break;
                        case ROTATE:
                            System.out.println("robot: rotate " + frame.get(11));
                            break;
                        default:
                            System.out.println("robot: video command " + frame.get(8));
                    }
                }
            } finally {
                pictures.interrupt();
            }
        }

        /** Sends the last move drawn as a dot, as an 0x33 frame and 0x34 chunks of 1024 bytes. */
        void sendPictures() {
            try {
                OutputStream out = socket.getOutputStream();
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] png = picture();
                    out.write(frame(IMAGE, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN)
                            .put((byte) 0).putInt(png.length).array(), 1024));
                    for (int i = 0; i * CHUNK_SIZE < png.length; i++) {
                        int size = Math.min(CHUNK_SIZE, png.length - i * CHUNK_SIZE);
                        ByteBuffer chunk = ByteBuffer.allocate(7 + size).order(ByteOrder.LITTLE_ENDIAN)
                                .put((byte) 0).putInt(i).putShort((short) size).put(png, i * CHUNK_SIZE, size);
                        out.write(frame(IMAGE_CHUNK, chunk.array(), 1024));
                    }
                    out.flush();
                    Thread.sleep(250);
                }
            } catch (IOException | InterruptedException e) {
                // the client left
            }
        }

        byte[] picture() throws IOException {
            BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(0x1A237E));
            g.fillRect(0, 0, 160, 120);
            g.setColor(Color.YELLOW);
            int x = 80 - Math.round(turn / (12 * 3.1415f) * 70);
            int y = 60 - Math.round(speed * 50);
            g.fillOval(x - 10, y - 10, 20, 20);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        }
    }
}
