/*
 * Stand-in for the web map tile servers (Virtual Earth, OpenStreetMap, NASA's night lights) that
 * this machine can't reach. Run it as: java stubs/TileServer.java PORT
 * and start the program with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Every GET that
 * reaches it as the HTTP proxy is answered with a 256 x 256 PNG: a light fill, a border, and the
 * requested host and path written on it, so each tile and each tile source can be told apart.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

import javax.imageio.ImageIO;

public class TileServer
{
	public static void main(String[] args) throws IOException
	{
		System.setProperty("java.awt.headless", "true");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", TileServer::answer);
		server.start();
		System.out.println("Tile server on 127.0.0.1:" + args[0]);
	}

	private static void answer(HttpExchange exchange) throws IOException
	{
		URI uri = exchange.getRequestURI();
		String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
		String path = uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");

		BufferedImage tile = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = tile.createGraphics();
		g.setColor(new Color(0xEE, 0xEE, 0xDD));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.gray);
		g.drawRect(0, 0, 255, 255);
		g.setColor(Color.darkGray);
		g.setFont(new Font("SansSerif", Font.PLAIN, 11));
		int y = 20;
		g.drawString(String.valueOf(host), 6, y);
		// The path is written in pieces that fit the tile's width.
		for (int start = 0; start < path.length(); start += 36)
		{
			y += 16;
			g.drawString(path.substring(start, Math.min(path.length(), start + 36)), 6, y);
		}
		g.dispose();

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Always PNG, even for the night source's .jpg paths, where the real servers send their
		// own imagery.
		ImageIO.write(tile, "png", png);
		exchange.getResponseHeaders().set("Content-Type", "image/png");
		exchange.sendResponseHeaders(200, png.size());
		OutputStream out = exchange.getResponseBody();
		png.writeTo(out);
		out.close();
	}
}
