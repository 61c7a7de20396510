package com.dratelio.agent.handler.scd;

import com.dratelio.agent.handler.MessageMap;
import com.dratelio.agent.handler.common.LoginHandler;

/**
 * The login handler.
 */
@MessageMap(type = "login", device = "SCD 700", version = "1.0")
public class SCDLoginHandler extends LoginHandler {

}
