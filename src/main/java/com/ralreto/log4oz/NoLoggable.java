package com.ralreto.log4oz;

/**
 *
 *
 * ZOLog에서 Error에 대한 자동로깅을 막기위해서이다.
 * 사용시 ZO는 Error에 대하여 로깅을 하지 않는다.
 *
 */
public interface NoLoggable {
}
