/*
 * Spring service bean implementing the empty LogisticsPostcodeService contract, with no state or
 * behaviour.
 */
package com.calnelor.elephant.wilmar.image.core.domain.logistics.impl;

import com.calnelor.elephant.wilmar.image.core.domain.logistics.LogisticsPostcodeService;

import org.springframework.stereotype.Service;

@Service
public class LogisticsPostcodeServiceImpl implements LogisticsPostcodeService {
}
