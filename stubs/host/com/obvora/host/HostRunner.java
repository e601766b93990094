package com.obvora.host;

import com.obvora.server.StoryServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Stand-in for the device: runs the app under Robolectric, with the stand-in server started once per JVM
 * (fresh databases, files copied from stubs/server/files) and the app pointed at it by "obvora.server".
 * The server and its driver stay outside Robolectric's sandbox, so every test shares the one instance.
 */
public class HostRunner extends RobolectricTestRunner
{
	public static StoryServer server;

	public HostRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
		startServer();
	}

	private static synchronized void startServer() throws InitializationError
	{
		if (server != null)
			return;
		Path files = Paths.get(System.getProperty("obvora.server.files", "target/server-files"));
		copy(Paths.get("stubs/server/files"), files);
		try {
			server = StoryServer.start(Integer.getInteger("obvora.server.port", 0),
					System.getProperty("obvora.server.jdbc", "jdbc:mariadb://127.0.0.1:3306/?user=root"), files.toFile());
			server.reset();
		} catch (Exception e) {
			throw new InitializationError(e);
		}
		System.setProperty("obvora.server", server.url());
	}

	private static void copy(Path from, Path to)
	{
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
	{
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass(HostRunner.class.getName())
				.doNotAcquirePackage("com.obvora.server")
				.doNotAcquirePackage("org.mariadb")
				.build();
	}
}
