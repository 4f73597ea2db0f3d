"""Makes the program's data (texts, settings, blank placeholder images, sounds) into src/main/resources.

Run from the project's root: python3 tools/gendata.py. The output is committed beside it."""
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import data_launcher
import data_game3
import data_game3_levels
import data_game2_levels
import data_game2

MODULES = [data_launcher, data_game3, data_game3_levels, data_game2_levels, data_game2]

if __name__ == '__main__':
    out = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
    for module in MODULES:
        module.generate(out)
