package com.garridor.example;

import com.garridor.common.util.result.Result;

/**
 * The example's Dubbo service.
 */
public interface HelloService {

    Result<String> hello(String name);
}
