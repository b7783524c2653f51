package com.lorlatec;
