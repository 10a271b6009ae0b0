package rs.syvilix.heliprint;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;

@SpringBootApplication
public class HeliprintApplication {

	/**
	 * Headless is off because Window is a JFrame bean that shows itself in its constructor.
	 */
	public static void main(String[] args) {
		new SpringApplicationBuilder(HeliprintApplication.class).headless(false).run(args);
	}
}
