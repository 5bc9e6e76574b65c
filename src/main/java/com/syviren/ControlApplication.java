package com.syviren;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ControlApplication {
	public static void main(String[] args) {
		// Boots the Spring context, whose component scan starts at package com.syviren.
		SpringApplication.run(ControlApplication.class, args);
	}
}
