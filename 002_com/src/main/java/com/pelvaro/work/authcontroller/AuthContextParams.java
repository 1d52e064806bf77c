package com.pelvaro.work.authcontroller;

import com.pelvaro.work.deliveryservices.DSClientExecutionContext;

/**
 * Class to be used as a generic context parameter (caller/user/session) transfer between layers.
 */
public class AuthContextParams {
  /**
   * The handler may be null, since AuthFulfillFactoryImpl passes none; both fields stay publicly
   * mutable.
   */
  public AuthContextParams(
      DSClientExecutionContext context, ISFAuthHandler theSFAuthHandler) {
    this.context = context;
    m_sfAuthHandler = theSFAuthHandler;
  }

  /**
   * Execution context of the UI layer making the outgoing communication.
   */
  public DSClientExecutionContext context;

  /**
   * Authentication handler passed along with the context.
   */
  public ISFAuthHandler m_sfAuthHandler;
}
