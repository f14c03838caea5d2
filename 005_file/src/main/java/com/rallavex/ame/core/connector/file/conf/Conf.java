package com.rallavex.ame.core.connector.file.conf;

import org.springframework.context.annotation.Configuration;

@Configuration
public class Conf {
}
