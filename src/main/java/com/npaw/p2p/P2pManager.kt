package com.npaw.p2p
