/*
 * Spring service bean implementing the empty LogisticsService contract, with no state or
 * behaviour.
 */
package com.calnelor.elephant.wilmar.image.core.domain.logistics.impl;

import com.calnelor.elephant.wilmar.image.core.domain.logistics.LogisticsService;

import org.springframework.stereotype.Service;

@Service
public class LogisticsServiceImpl implements LogisticsService {
}
