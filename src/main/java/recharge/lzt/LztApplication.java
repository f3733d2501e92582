/*
 * Starts the Spring Boot application, which scans this package for the web controllers.
 */
package recharge.lzt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class LztApplication {
	public static void main(String[] args) {
		SpringApplication.run(LztApplication.class, args);
	}
}
