package com.dalbeno.tv
